// Stand-in for the LG QuickCircle (cover screen) SDK's TemplateType, a device SDK that is not
// served; only the members at_qcircle_single uses.
package ccc71.qcircle;

public enum TemplateType {
	DEFAULT
}
