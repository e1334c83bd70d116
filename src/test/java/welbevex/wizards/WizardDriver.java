/*
 * Drives the Generate ESQL wizard from inside a running workbench, on the UI thread, with no user
 * input. It creates a maps project holding a copy of conditions.msgmap, selects that map in the
 * Project Explorer, and runs the wizard by firing widget events. generate opens one wizard dialog
 * without blocking and presses Finish, while collect flattens the dialog's widget tree so combos,
 * check boxes and the Finish button can be found by order and label. The runs share one workspace,
 * so their order matters, and the workbench is closed in finally so the process ends even when a
 * step throws.
 */
package welbevex.wizards;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;

/**
 * Runs inside the workbench (test bundle, org.eclipse.ui.startup): does what a user does with the
 * Generate ESQL wizard, on one map and then on another, then closes the workbench. WizardIT checks the
 * files and the error shown when the output was changed outside the workbench.
 */
public class WizardDriver implements IStartup {

	public void earlyStartup() {
		final IWorkbench workbench = PlatformUI.getWorkbench();
		// earlyStartup runs off the UI thread, and widgets and views may only be used on it, so
		// every step is posted to the display.
		workbench.getDisplay().asyncExec(new Runnable() {
			public void run() {
				try {
					IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("maps");
					project.create(null);
					// A project must be open before files can be created in it.
					project.open(null);
					IFile map = project.getFile("order.msgmap");
					map.create(getClass().getResourceAsStream("/conditions.msgmap"), true, null);
					IWorkbenchPage page = workbench.getActiveWorkbenchWindow().getActivePage();
					ISetSelectionTarget explorer = (ISetSelectionTarget) page.showView("org.eclipse.ui.navigator.ProjectExplorer");
					// readAndDispatch returns false once the event queue is empty, so this drains
					// pending events and lets the view finish opening before it is asked to
					// select.
					while (workbench.getDisplay().readAndDispatch()) { }
					explorer.selectReveal(new StructuredSelection(map));
					// First with the page's defaults; then again after the output was edited outside
					// the workbench, which Finish reports; then, refreshed, XMLNSC out with the
					// OutputRoot REFERENCE.
					generate(workbench, page, false);
					IFile esql = project.getFile("Generated_order.esql");
					File file = esql.getLocation().toFile();
					// Writing through java.io bypasses the workspace. Moving the timestamp ten
					// seconds forward makes it differ from the one the workspace recorded, even
					// when the write lands in the same second.
					Files.write(file.toPath(), "-- edited".getBytes());
					file.setLastModified(file.lastModified() + 10000);
					// Posted before Finish so that the error dialog's own event loop runs it,
					// which prints the message, closes the dialog and lets generate return.
					reportAndCloseErrorDialog(workbench.getDisplay());
					WizardDialog dialog = generate(workbench, page, false);
					// A rejected Finish leaves the wizard open; its shell is null once it has
					// closed, so only a dialog that is still open gets closed here.
					if (dialog.getShell() != null)
						dialog.close();
					// Refreshing brings the edited file back in sync so the third run can
					// overwrite it.
					esql.refreshLocal(IResource.DEPTH_ZERO, null);
					generate(workbench, page, true);
					// This file name gives the output Generated_order_msgmap.esql and the module
					// order_msgmap_Compute, which WizardIT reads.
					IFile other = project.getFile("order_msgmap.msgmap");
					other.create(getClass().getResourceAsStream("/assignments.msgmap"), true, null);
					explorer.selectReveal(new StructuredSelection(other));
					generate(workbench, page, false);
					// WizardIT looks for this line to know that every step ran without throwing.
					System.out.println("WizardDriver: done");
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					workbench.close();
				}
			}
		});
	}

	private static void reportAndCloseErrorDialog(final Display display) {
		display.asyncExec(new Runnable() {
			public void run() {
				// JFace windows store themselves as their shell's data, which is how the message
				// dialog is found among all open shells.
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof MessageDialog) {
						List<Control> controls = new ArrayList<Control>();
						collect(shell, controls);
						for (Control control : controls)
							if (control instanceof Label && !((Label) control).getText().isEmpty())
								System.out.println("WizardDriver: error shown: " + ((Label) control).getText());
						((MessageDialog) shell.getData()).close();
					}
				}
			}
		});
	}

	private static WizardDialog generate(IWorkbench workbench, IWorkbenchPage page, boolean choose) throws Exception {
		// The wizard is looked up by id in the New wizard registry and given the current
		// selection, as the workbench would do.
		IWorkbenchWizard wizard = workbench.getNewWizardRegistry().findWizard("welbevex.wizards.WelbevexWizard").createWizard();
		wizard.init(workbench, (IStructuredSelection) page.getSelection());
		WizardDialog dialog = new WizardDialog(page.getWorkbenchWindow().getShell(), wizard);
		// A non-blocking open returns at once, so the dialog's widgets can be driven from here.
		dialog.setBlockOnOpen(false);
		dialog.open();
		List<Control> controls = new ArrayList<Control>();
		collect(dialog.getShell(), controls);
		List<Combo> combos = new ArrayList<Combo>();
		List<Button> checkboxes = new ArrayList<Button>();
		Button finish = null;
		for (Control control : controls) {
			if (control instanceof Combo)
				combos.add((Combo) control);
			if (control instanceof Button && (control.getStyle() & SWT.CHECK) != 0)
				checkboxes.add((Button) control);
			if (control instanceof Button && ((Button) control).getText().equals(IDialogConstants.FINISH_LABEL))
				finish = (Button) control;
		}
		if (choose) {
			// The indices follow collect's tree order: the second combo's second entry and the
			// second check box. select and setSelection fire no listeners, so a Selection event is
			// sent by hand for the page to see each change.
			combos.get(1).select(1);
			combos.get(1).notifyListeners(SWT.Selection, new Event());
			checkboxes.get(1).setSelection(true);
			checkboxes.get(1).notifyListeners(SWT.Selection, new Event());
		}
		// A Selection event on Finish acts like a click, so the wizard's finish step runs right
		// here.
		finish.notifyListeners(SWT.Selection, new Event());
		return dialog;
	}

	private static void collect(Control control, List<Control> all) {
		// Pre-order: a composite comes before its children, so the list follows the order of the
		// dialog's widget tree.
		all.add(control);
		if (control instanceof Composite)
			for (Control kid : ((Composite) control).getChildren())
				collect(kid, all);
	}
}
