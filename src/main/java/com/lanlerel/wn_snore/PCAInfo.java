/*
 * Holds the PCA parameters as three strings (the components, the embedding mean and a version),
 * with one getter and setter per field and no parsing or checks.
 */
package com.lanlerel.wn_snore;

public class PCAInfo {
    private String components;
    private String pca_embedding_mean;
    private String version;

    public String getComponents() {
        return components;
    }

    public void setComponents(String components) {
        this.components = components;
    }

    public String getPca_embedding_mean() {
        return pca_embedding_mean;
    }

    public void setPca_embedding_mean(String pca_embedding_mean) {
        this.pca_embedding_mean = pca_embedding_mean;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
