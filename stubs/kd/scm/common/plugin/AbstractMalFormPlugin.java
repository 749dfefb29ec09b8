// Replacement of the maker's shared library: kd.scm.common.plugin.AbstractMalFormPlugin, the base of the mall's bill form plug-ins.
package kd.scm.common.plugin;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractMalFormPlugin extends AbstractBillPlugIn {
}
