/* Stand-in for cling (no registry serves it): a device's model. */
package org.fourthline.cling.model.meta;

public class ModelDetails {
    private final String modelName;

    public ModelDetails(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }
}
