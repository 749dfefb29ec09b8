// Stand-in for the host platform: a step wizard; it shows the step it is given.
package kd.bos.form.container;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.stub.Host;

public class Wizard extends Control {
    public void setWizardCurrentStep(Map<String, Object> currentStep) {
        Host.print("wizard " + key + ": step " + currentStep.get("currentStep") + " " + currentStep.get("currentStatus"));
    }
}
