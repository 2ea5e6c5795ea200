package vivid.trace.confluence;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import vivid.lib.ProductIdentity;

public class VividTraceForConfluenceProductIdentity implements ProductIdentity {

  public static final VividTraceForConfluenceProductIdentity instance =
    new VividTraceForConfluenceProductIdentity();

  private VividTraceForConfluenceProductIdentity () {}

  @Override
  public final String mavenArtifactId() {
    return MAVEN_ARTIFACT_ID;
  }

  public static final DateTime RELEASE_DATE = new DateTime("2021-07-19", DateTimeZone.UTC);

  /** Uniquely identifies the plugin for Atlassian plugin management. */
  public static final String ATLASSIAN_PLUGIN_KEY = "vivid.vivid-trace-confluence-addon";

  /** REST API versions this plugin implements. */
  public static final List<String> REST_API_VERSIONS = Arrays.asList("1");

  /** Maven artifact ID of this plugin. */
  public static final String MAVEN_ARTIFACT_ID = "vivid-trace-confluence-addon";

  public static final String FULL_NAME = "Vivid Trace for Jira";

  /** All extensions of the product. */
  public static final String FAMILY_NAME = "Vivid Trace";

  /** Product version. */
  public static final String VERSION = "2021.1";
}
