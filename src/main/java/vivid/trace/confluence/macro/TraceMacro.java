/*
 * Implements a Confluence macro that embeds a saved trace from a linked Jira into a page. On each
 * render it requires the macro's web resource, resolves the application link named in the macro
 * parameters, and asks JiraCommunicator for the trace's HTML. Placeholders in that HTML are then
 * replaced with the escaped link id and username. Any failure along the way is rendered in place
 * as an AUI message box instead of being thrown.
 */
package vivid.trace.confluence.macro;

import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import io.vavr.control.Either;
import io.vavr.control.Option;

import java.util.Map;

import lombok.val;

import vivid.lib.messages.Message;
import vivid.lib.messages.VTE19InternalError;
import vivid.polypara.annotation.Constant;
import vivid.trace.confluence.VividTraceForConfluenceProductIdentity;
import vivid.trace.confluence.components.JiraCommunicator;

import static vivid.lib.messages.CommonMessageDetailKeys.SUPPLEMENTARY_MESSAGE_KEY;

public class TraceMacro implements Macro {

  /**
   * Combines the plugin key with the module name into the complete web-resource key that the page
   * builder expects.
   */
  private static final String VIEW_WEB_RESOURCE =
    VividTraceForConfluenceProductIdentity.ATLASSIAN_PLUGIN_KEY
      + ":trace-macro-edit-resources";
  @Constant
  private static final String APPLICATION_LINK_ID_PARAMETER_KEY = "applicationLinkId";
  @Constant
  private static final String TRACE_ID_PARAMETER_KEY = "traceId";
  @Constant
  private static final String USERNAME_PARAMETER_KEY = "username";

  private final I18nResolver i18nResolver;
  private final JiraCommunicator jiraCommunicator;
  private final PageBuilderService pageBuilderService;

  public TraceMacro(
      @ComponentImport I18nResolver i18nResolver,
      JiraCommunicator jiraCommunicator,
      @ComponentImport PageBuilderService pageBuilderService) {
    this.i18nResolver = i18nResolver;
    this.jiraCommunicator = jiraCommunicator;
    this.pageBuilderService = pageBuilderService;
  }

  @Override
  public String execute(
      Map<String, String> parameters, String body, ConversionContext conversionContext)
      throws MacroExecutionException {

    // Requested before any lookup, so the resource is also present when the macro ends up
    // rendering only an error box.
    pageBuilderService
        .assembler()
        .resources()
        .requireWebResource(VIEW_WEB_RESOURCE);

    String applicationLinkId = parameters.get(APPLICATION_LINK_ID_PARAMETER_KEY);
    String traceId = parameters.get(TRACE_ID_PARAMETER_KEY);
    String username = parameters.get(USERNAME_PARAMETER_KEY);

    // The localized macro label is passed in so that an invalid-link message can name the Trace
    // macro.
    val linkOrMessage =
        jiraCommunicator.applicationLinkFromId(
            applicationLinkId,
            i18nResolver.getText("vivid.trace.phrase.named-confluence-macro", "Trace"));
    // Each step returns early with a rendered message, so the HTML request only runs after a valid
    // link has been found.
    if (linkOrMessage.isLeft()) {
      return renderMessage(linkOrMessage.getLeft());
    }

    Either<Message, Response> responseOrMessage =
        jiraCommunicator.getEmbeddableHtmlForSavedTrace(linkOrMessage.get(), traceId, username);
    if (responseOrMessage.isLeft()) {
      return renderMessage(responseOrMessage.getLeft());
    }
    try {
      String html = responseOrMessage.get().getResponseBodyAsString();
      // The returned HTML carries placeholder tokens, which are swapped for the escaped values; a
      // missing parameter is escaped to an empty string.
      return html.replace("VT-APPLICATION-LINK-ID", htmlEscape(applicationLinkId))
          .replace("VT-USERNAME", htmlEscape(username));
    } catch (ResponseException e) {
      return renderMessage(
          VTE19InternalError.message(
              Option.of(i18nResolver),
              "Exception while attempting to get response body as string: " + e.getMessage()));
    }
  }

  /**
   * The box's CSS class is built from the lowercased message type, so an ERROR message gets
   * "aui-message aui-message-error". A second paragraph is added only when the details contain the
   * supplementary key.
   */
  private String renderMessage(Message message) {
    val html = new StringBuilder();
    html.append("<div class=\"aui-message aui-message-");
    html.append(message.getType().name().toLowerCase());
    html.append("\">\n");
    html.append("    <p class=\"title\">\n");
    html.append("        <strong>");
    html.append(htmlEscape(message.getMessage()));
    html.append("        </strong>\n");
    html.append("    </p>\n");
    if (message.getDetails().containsKey(SUPPLEMENTARY_MESSAGE_KEY)) {
      html.append("    <p>");
      html.append(htmlEscape(message.getDetails().get(SUPPLEMENTARY_MESSAGE_KEY)));
      html.append("    </p>\n");
    }
    html.append("</div>");
    return html.toString();
  }

  /**
   * Escapes the five characters that are special in HTML text and attributes, so that `a<b & "c"`
   * becomes `a&lt;b &amp; &quot;c&quot;`. A null input yields "".
   */
  private static String htmlEscape(String text) {
    if (text == null) {
      return "";
    }
    val escaped = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': escaped.append("&amp;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * The macro takes no body, and its output is placed as a block element.
   */
  @Override
  public BodyType getBodyType() {
    return BodyType.NONE;
  }

  @Override
  public OutputType getOutputType() {
    return OutputType.BLOCK;
  }
}
