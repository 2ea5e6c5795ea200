package vivid.lib;

/**
 *
 * Identify the product
 *
 */
public interface ProductIdentity {

    /**
     * @return The Maven artifactId of the product.
     */
    String mavenArtifactId();
}
