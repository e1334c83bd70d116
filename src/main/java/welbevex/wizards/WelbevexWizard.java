/*
 * Generates an ESQL file from the map file selected in the workbench when the wizard finishes. The
 * wizard's single page writes the user's choices into the four static fields through the static
 * setters, and performFinish reads those fields, so the page must be built before finishing.
 * performFinish takes the resource from the active page's current selection and creates an empty
 * Generated_<name>.esql at the project root. It then fills that file with the text returned by
 * WelbeVex.main and shows any failure in an error dialog.
 */
package welbevex.wizards;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import welbevex.popup.actions.WelbeVex;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class WelbevexWizard extends Wizard implements INewWizard {

	private WelbevexWizardPage page;
	private ISelection selection;
	/**
	 * Static and shared with the page: both domains start as MRM and both reference flags as
	 * false, and the page's setters overwrite them as the user picks options.
	 */
	public static String indomain = "MRM";
	public static String outdomain = "MRM";
	public static boolean InBRef = false;
	public static boolean OutBRef = false;

	
	public WelbevexWizard() {
		super();
		setNeedsProgressMonitor(true);
		setWindowTitle("Map to ESQL - Generate ESQL");
	}
	
	
	public void addPages() {
		// The page receives the selection that init stored.
		page = new WelbevexWizardPage(selection);
		addPage(page);
	}

	
	
	public boolean performFinish() {
		final Shell shell = getShell(); 
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// The selection is read again from the active page; it must be a structured selection
		// whose first element adapts to IResource, or the casts and calls below throw before any
		// file is created.
		ISelection selection = window.getActivePage().getSelection();
		Object obj = ((IStructuredSelection)selection).getFirstElement();
		IAdaptable adapt = (IAdaptable) obj;
		IResource res = adapt.getAdapter(IResource.class);
		// Filesystem location of the map, handed to the generator.
		String loc = res.getLocation().toOSString();
		IProject proj = res.getProject();
		// The map's name without its extension: order.map gives order, and Generated_order.esql is
		// created at the project root.
		String name = res.getFullPath().removeFileExtension().lastSegment();
		String outFileName = "Generated_"+name+".esql";
		IFile outFileResource = proj.getFile(new Path(outFileName));	
		IProgressMonitor mon = null; 
		try {
			// The output file is created empty first so that setContents below has an existing
			// file to write into. A CoreException here, such as when the file already exists, is
			// only printed, and the flow goes on.
			InputStream source = new ByteArrayInputStream("".getBytes()); 
			try {
				outFileResource.create(source, true, mon);
			} catch (CoreException ce) {
				System.out.println(ce.toString());
			}	
			source.close();
		} catch (IOException ioe) {
			System.out.println(ioe.toString());
		}
		try {
			// Generation and writing share one handler, so any exception shows an error dialog and
			// returns false, which keeps the wizard open.
			String esqlCode = WelbeVex.main(loc, indomain, outdomain, name,InBRef,OutBRef);
			outFileResource.setContents(new ByteArrayInputStream(esqlCode.getBytes()), false, true, mon);
		} catch (Exception e) {
			System.out.println(e.toString());	
			MessageDialog.openError(shell, getWindowTitle(), e.toString());
			return false;
		}
		return true;
	}
	
	
	public static void setInBRef(boolean result) { InBRef = result; }
	public static void setOutBRef(boolean result) { OutBRef = result; }
	public static void setIndomain(String result) { indomain = result; }
	public static void setOutdomain(String result) { outdomain = result; }

	
	/**
	 * Keeps the workbench selection for building the page.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}
}
