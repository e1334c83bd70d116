/*
 * Builds the wizard's single page: two checkboxes and two read-only domain combos laid out in a
 * four-column grid. While the page is built, each control's initial state is pushed into
 * WelbevexWizard's static fields, and each listener writes later changes there too. As a result,
 * the wizard reads the choices without holding the widgets. Because the page resets those fields
 * to false and MRM each time it is built, values left from an earlier run of the wizard do not
 * carry into a new one. The page is marked complete at once, since every choice already has a
 * default.
 */
package welbevex.wizards;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class WelbevexWizardPage extends WizardPage {
	
	private Text containerText;

	private Text fileText;

	private ISelection selection;
	
	private String outdomain = "MRM";
	private String indomain = "MRM";
	/**
	 * These only track the checkbox states for the listeners. The values used at finish are the
	 * static fields in WelbevexWizard.
	 */
	private boolean InBRef = false;
	private boolean OutBRef = false;


	public WelbevexWizardPage(ISelection selection) {
		super("wizardPage");
		setTitle("ESQL Preferences Wizard");
		setDescription("This wizard takes a Mapping File and generates ESQL according to the specified preferences.");
		this.selection = selection;
	}

	
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		// Four columns hold two label-control pairs per row: the two checkboxes share the first
		// row, and the two combos share the second.
		layout.numColumns = 4;
		layout.verticalSpacing = 5;
		// Checkbox for using a REFERENCE to the InputRoot body
		Label inrefRequiredLabel = new Label(container, SWT.NULL);
		inrefRequiredLabel.setText("Use an ESQL REFERENCE for Body of InputRoot");
		Button inrefRequiredCheckbox = new Button(container, SWT.CHECK);
		// Resets the static field to match the checkbox, which starts unchecked.
		WelbevexWizard.setInBRef(false);
		inrefRequiredCheckbox.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				// The new state comes from flipping the tracked flag rather than reading the
				// button: a first click sees false, sets the wizard's value to true, then flips
				// the flag to true.
				if (InBRef)
					WelbevexWizard.setInBRef(false);
				else
					WelbevexWizard.setInBRef(true);
				InBRef = !InBRef;
			}
			public void widgetDefaultSelected(SelectionEvent event) {	}
		});    
		// Checkbox for using a REFERENCE to the OutputRoot body
		Label outrefRequiredLabel = new Label(container, SWT.NULL);
		outrefRequiredLabel.setText("Use an ESQL REFERENCE for Body of OutputRoot");
		Button outrefRequiredCheckbox = new Button(container, SWT.CHECK);
		// Uses the same reset and toggle scheme as the input checkbox, applied to the output body.
		WelbevexWizard.setOutBRef(false);
		outrefRequiredCheckbox.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				if (OutBRef)
					WelbevexWizard.setOutBRef(false);
				else
					WelbevexWizard.setOutBRef(true);
				OutBRef = !OutBRef;
			}
			public void widgetDefaultSelected(SelectionEvent event) {	}
		});    
		// Set for DropDown List for Input Domain Selection
		Label indomainLabel = new Label(container, SWT.NULL);
		indomainLabel.setText("Select Input Message Domain:");
		// READ_ONLY blocks free text, so a user selection yields an index from 0 to 4 into the
		// items added below.
		final Combo indomainDropDown = new Combo(container, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		WelbevexWizard.setIndomain("MRM");
		indomainDropDown.add("MRM");
		indomainDropDown.add("XMLNSC");
		indomainDropDown.add("XMLNS");
		indomainDropDown.add("XML");
		indomainDropDown.add("SOAP");
		// On a read-only combo, setText shows the matching item MRM as chosen, in line with the
		// default written above.
		indomainDropDown.setText("MRM");
		indomainDropDown.setEnabled(true);
		indomainDropDown.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				// Maps the index back to the same strings in the order they were added; for
				// example, index 1 gives XMLNSC. Reordering or adding items means this chain must
				// change with them.
				if (indomainDropDown.getSelectionIndex() == 0)
					WelbevexWizard.setIndomain("MRM");
				if (indomainDropDown.getSelectionIndex() == 1)
					WelbevexWizard.setIndomain("XMLNSC");
				if (indomainDropDown.getSelectionIndex() == 2)
					WelbevexWizard.setIndomain("XMLNS");
				if (indomainDropDown.getSelectionIndex() == 3)
					WelbevexWizard.setIndomain("XML");
				if (indomainDropDown.getSelectionIndex() == 4)
					WelbevexWizard.setIndomain("SOAP");
			}
			public void widgetDefaultSelected(SelectionEvent event) {	}
		});    

		// Set for DropDown List for Output Domain Selection
		Label outdomainLabel = new Label(container, SWT.NULL);
		outdomainLabel.setText("Select Output Message Domain:");
		final Combo outdomainDropDown = new Combo(container, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		// The reset and index mapping mirror the input combo, writing the output domain instead.
		WelbevexWizard.setOutdomain("MRM");
		outdomainDropDown.add("MRM");
		outdomainDropDown.add("XMLNSC");
		outdomainDropDown.add("XMLNS");
		outdomainDropDown.add("XML");
		outdomainDropDown.add("SOAP");
		outdomainDropDown.setText("MRM");
		outdomainDropDown.setEnabled(true);
		outdomainDropDown.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				if (outdomainDropDown.getSelectionIndex() == 0)
					WelbevexWizard.setOutdomain("MRM");
				if (outdomainDropDown.getSelectionIndex() == 1)
					WelbevexWizard.setOutdomain("XMLNSC");
				if (outdomainDropDown.getSelectionIndex() == 2)
					WelbevexWizard.setOutdomain("XMLNS");
				if (outdomainDropDown.getSelectionIndex() == 3)
					WelbevexWizard.setOutdomain("XML");
				if (outdomainDropDown.getSelectionIndex() == 4)
					WelbevexWizard.setOutdomain("SOAP");
			}
			public void widgetDefaultSelected(SelectionEvent event) {	}
		});    

		// Complete from the start, so Finish is enabled without any change, because every static
		// field already holds a default.
		setPageComplete(true);
	}
}
