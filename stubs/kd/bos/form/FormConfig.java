// Stand-in for the host platform: the configuration of a form.
package kd.bos.form;

import kd.bos.stub.Meta;

public class FormConfig {
    private final String formId;

    public FormConfig(String formId) {
        this.formId = formId;
    }

    public String getEntityTypeId() {
        return Meta.entityOf(formId);
    }
}
