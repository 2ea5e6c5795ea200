/*
 * Lists the saved trace configurations that the current user can reach on linked Jira instances,
 * and fetches the embeddable HTML of one saved trace. A listing call goes through several steps:
 * it collects the Jira application links, probes each link's identity endpoint for a supported
 * REST API version, and then merges the trace lists of the links that pass. Every HTTP call goes
 * through executeRequest, which returns either a Message or the successful Response. Failures for
 * a single link are added to the caller's shared MessageSet rather than thrown, so one unreachable
 * link does not hide the results of the others.
 */
package vivid.trace.confluence.components;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.Request.MethodType;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.user.UserManager;

import io.vavr.Tuple2;
import io.vavr.collection.HashMap;
import io.vavr.collection.Iterator;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.val;

import org.codehaus.jackson.type.TypeReference;

import vivid.lib.Primitives;
import vivid.lib.Strings;
import vivid.lib.messages.Message;
import vivid.lib.messages.MessageSet;
import vivid.lib.messages.MessageType;
import vivid.lib.messages.VTE19InternalError;
import vivid.lib.messages.VTE20UnknownObject;
import vivid.lib.messages.VTE29NoApplicationLinks;
import vivid.lib.messages.VTE30ProductNotAvailableThroughApplicationLinks;
import vivid.lib.messages.VTE31InvalidApplicationLink;
import vivid.lib.messages.VTW17CouldNotContactThroughApplicationLink;
import vivid.lib.rest.Rest;

import static java.util.Collections.emptyList;
import static java.util.stream.Collectors.toList;

/**
 * Keeps no per-call state; each method works only from its arguments and the three injected
 * services.
 */
@Named
public class JiraCommunicator {

  /**
   * 10,000, used as both the connection timeout and the socket-read timeout of every request.
   */
  private static final int CALL_TIMEOUT = 1000 * 10;

  private final I18nResolver i18nResolver;
  private final ReadOnlyApplicationLinkService readOnlyApplicationLinkService;
  private final UserManager userManager;

  @Inject
  public JiraCommunicator(
      @ComponentImport I18nResolver i18nResolver,
      @ComponentImport ReadOnlyApplicationLinkService readOnlyApplicationLinkService,
      @ComponentImport UserManager userManager) {
    this.i18nResolver = i18nResolver;
    this.readOnlyApplicationLinkService = readOnlyApplicationLinkService;
    this.userManager = userManager;
  }

  /**
   * Returns the collected messages together with the merged trace list. The list is empty whenever
   * an error-type message stopped the process early.
   */
  public Tuple2<MessageSet, List<Map<String, String>>> accessibleTraceConfigurations() {

    val messages = new MessageSet();

    val jiraApplicationLinks = getJiraApplicationLinks();
    // With no Jira links there is nothing to probe, so the add-on reports that a link must be
    // established and stops at the error check below.
    if (jiraApplicationLinks.isEmpty()) {
      val detail =
          i18nResolver.getText(
              "vivid.trace.confluence.application-links.establish-application-link-desc-admin",
              "Confluence",
              "Jira");
      messages.add(
          VTE29NoApplicationLinks.message(
              Option.of(i18nResolver), "Jira", detail));
    }
    if (messages.hasMessagesOfTypes(MessageType.ERROR)) {
      return new Tuple2<>(messages, emptyList());
    }

    // The filter has a side effect: each probe may add its own failure message to the shared set.
    // Each link is contacted once here, in the order the link service returned them.
    val availableSources =
        Iterator.ofAll(jiraApplicationLinks)
            .filter(al -> isVividTraceAvailable(al, messages))
            .collect(toList());
    if (availableSources.isEmpty()) {
      messages.add(
          VTE30ProductNotAvailableThroughApplicationLinks.message(
              Option.of(i18nResolver), "Jira", "Confluence"));
    }
    // Only error-type messages stop the process; messages of other types collected from failing
    // links are returned along with the traces of the links that succeeded.
    if (messages.hasMessagesOfTypes(MessageType.ERROR)) {
      return new Tuple2<>(messages, emptyList());
    }
    // Each surviving link is asked for its trace list, and the per-link lists are concatenated in
    // link order.
    val savedTraces =
        availableSources
            .stream()
            .map(al -> traceConfigurationsAtLinkedApplication(al, messages))
            .flatMap(Collection::stream)
            .collect(toList());

    return new Tuple2<>(messages, savedTraces);
  }

  /**
   * Turns every outcome into an Either: a missing request factory, a credentials challenge, a
   * thrown ResponseException or CredentialsRequiredException, and a non-success status all become
   * a Left Message. The username appears only in the internal-error text.
   */
  private Either<Message, Response> executeRequest(
      ReadOnlyApplicationLink applicationLink,
      MethodType methodType,
      String url,
      String username,
      Option<Function<Response, Option<Message>>> responseErrorHandlerOption) {
    try {
      ApplicationLinkRequestFactory requestFactory = applicationLink.createAuthenticatedRequestFactory();
      // Reported as an internal error instead of a contact failure, because no request was ever
      // attempted.
      if (requestFactory == null) {
        return Either.left(
            VTE19InternalError.message(
                Option.of(i18nResolver),
                "Could not use MyApplicationLinkRequestFactoryFactory to create a request factory with application link "
                    + applicationLink
                    + " and username `"
                    + username
                    + "'."));
      }
      val request = requestFactory.createRequest(methodType, url);
      request.setConnectionTimeout(CALL_TIMEOUT);
      request.setSoTimeout(CALL_TIMEOUT);

      return request.execute(
          new ApplicationLinkResponseHandler<Either<Message, Response>>() {
            @Override
            public Either<Message, Response> credentialsRequired(Response response)
                throws ResponseException {
              return Either.left(
                  VTW17CouldNotContactThroughApplicationLink.message(
                      Option.of(i18nResolver),
                      applicationLink,
                      "Credentials required"));
            }

            @Override
            public Either<Message, Response> handle(Response response) throws ResponseException {

              // The caller's handler runs before the generic status check, so it can turn a
              // specific status into its own message before the generic "Response code was"
              // message would apply.
              if (responseErrorHandlerOption.isDefined()) {
                val errorMessage = responseErrorHandlerOption.get().apply(response);
                if (errorMessage.isDefined()) {
                  return Either.left(errorMessage.get());
                }
              }
              if (!response.isSuccessful()) {
                return Either.left(
                    VTW17CouldNotContactThroughApplicationLink.message(
                        Option.of(i18nResolver),
                        applicationLink,
                        "Response code was "
                            + response.getStatusCode()));
              }
              return Either.right(response);
            }
          });
    } catch (ResponseException | CredentialsRequiredException e) {
      // The exception text and its cause are folded into a single contact-failure message, so
      // callers never see an exception from this method.
      val vtw17 =
          VTW17CouldNotContactThroughApplicationLink.message(
              Option.of(i18nResolver),
              applicationLink,
              e.getMessage() + " Cause: " + e.getCause());
      return Either.left(vtw17);
    }
  }

  /**
   * A malformed id makes the ApplicationId constructor throw IllegalArgumentException, and an
   * unknown id makes the service return null. Both cases end in the same VTE31 message, qualified
   * by the caller's label.
   */
  public Either<Message, ReadOnlyApplicationLink> applicationLinkFromId(
      String applicationLinkId, String vte31Qualifier) {
    try {
      val applicationId = new ApplicationId(applicationLinkId);
      val applicationLink = readOnlyApplicationLinkService.getApplicationLink(applicationId);
      if (applicationLink != null) {
        return Either.right(applicationLink);
      }
    } catch (IllegalArgumentException e) {
      // Fall through...
    }
    val vte31 =
        VTE31InvalidApplicationLink.message(
            Option.of(i18nResolver), vte31Qualifier, "Jira", applicationLinkId);
    return Either.left(vte31);
  }

  public Either<Message, Response> getEmbeddableHtmlForSavedTrace(
      ReadOnlyApplicationLink applicationLink, String traceId, String username) {
    // The trace id is URL-encoded and each "+" is then turned into "%20", so spaces are encoded as
    // a path segment expects; for example "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc". A null
    // id becomes the text "null".
    return executeRequest(
        applicationLink,
        MethodType.GET,
        "/rest/vivid-trace/1/trace/"
            + Try.of(() -> URLEncoder.encode(String.valueOf(traceId), Strings.UTF_8_ENCODING))
                .get()
                .replace("+", "%20")
            + "?format=html",
        username,
        Option.of(
            response -> {
              // A 404 is reported as an unknown trace id instead of a generic contact failure; any
              // other status is left to the generic check in executeRequest.
              if (response.getStatusCode()
                  == javax.ws.rs.core.Response.Status.NOT_FOUND.getStatusCode()) {
                return Option.of(
                    VTE20UnknownObject.message(
                        Option.of(i18nResolver), "vivid.trace.words.trace-id", traceId));
              }
              return Option.none();
            }));
  }

  /**
   * Compared with the "rest-api-versions" list that the linked add-on reports, even though the
   * probe URL itself uses the /1/ path.
   */
  private static final String SUPPORTED_VIVID_TRACE_FOR_JIRA_REST_API_VERSION = "2";

  /**
   * Copies the service's Iterable into a list, so that the caller can test it for emptiness and
   * iterate it more than once.
   */
  private List<ReadOnlyApplicationLink> getJiraApplicationLinks() {
    List<ReadOnlyApplicationLink> applicationLinks = new ArrayList<>();
    readOnlyApplicationLinkService
        .getApplicationLinks(JiraApplicationType.class)
        .iterator()
        .forEachRemaining(applicationLinks::add);
    return applicationLinks;
  }

  /**
   * Returns true only when the identity call succeeds, its body parses as a map, and the reported
   * versions include the supported one. Each failure adds one message and returns false.
   */
  private boolean isVividTraceAvailable(
      ReadOnlyApplicationLink applicationLink, MessageSet messages) {
    val result =
        executeRequest(
            applicationLink,
            MethodType.GET,
            "/rest/vivid-trace/1/identity",
            this.userManager.getRemoteUser().getUsername(),
            Option.none());
    if (result.isLeft()) {
      messages.add(result.getLeft());
      return false;
    }
    val response = result.get();
    val jiraAddOnIdentityOrMessage =
        objectFromResponse(applicationLink, response, new TypeReference<Map<String, ?>>() {});
    if (jiraAddOnIdentityOrMessage.isLeft()) {
      messages.add(jiraAddOnIdentityOrMessage.getLeft());
      return false;
    }
    List<String> restApiVersions =
        Primitives.coerciveGet(jiraAddOnIdentityOrMessage.get(), "rest-api-versions");
    // For example, a reported ["1", "2"] passes, while ["1"] fails with an "Unsupported version"
    // message.
    if (restApiVersions.contains(SUPPORTED_VIVID_TRACE_FOR_JIRA_REST_API_VERSION)) {
      return true;
    }
    messages.add(
        VTW17CouldNotContactThroughApplicationLink.message(
            Option.of(i18nResolver), applicationLink, "Unsupported version of Vivid Trace"));
    return false;
  }

  /**
   * Any exception from reading or parsing the body becomes a "Malformed response" message, so a
   * bad JSON payload never escapes to the listing flow.
   */
  private <T> Either<Message, T> objectFromResponse(
      ReadOnlyApplicationLink applicationLink, Response response, TypeReference<T> valueTypeRef) {
    try {
      return Either.right(
          Rest.objectFromInputStream(response.getResponseBodyAsStream(), valueTypeRef));
    } catch (Exception e) {
      return Either.left(
          VTW17CouldNotContactThroughApplicationLink.message(
              Option.of(i18nResolver),
              applicationLink,
              "Malformed response: " + e.getMessage()));
    }
  }

  /**
   * Uses the same Left-to-message handling as the probe. A failed link contributes an empty list
   * rather than aborting the whole listing.
   */
  @SuppressWarnings("unchecked")
  private Collection<Map<String, String>> traceConfigurationsAtLinkedApplication(
      ReadOnlyApplicationLink applicationLink, MessageSet messages) {
    val result =
        executeRequest(
            applicationLink,
            MethodType.GET,
            "/rest/vivid-trace/1/trace",
            this.userManager.getRemoteUser().getUsername(),
            Option.none());
    if (result.isLeft()) {
      messages.add(result.getLeft());
      return emptyList();
    }
    val response = result.get();
    val tracesOrMessage =
        objectFromResponse(applicationLink, response, new TypeReference<Map<String, ?>>() {});
    if (tracesOrMessage.isLeft()) {
      messages.add(tracesOrMessage.getLeft());
      return emptyList();
    }
    return traceConfigurationsAsList(applicationLink, tracesOrMessage.get());
  }

  /**
   * Expects a "trace-configurations" map; only its values are used, and the keys are ignored. For
   * example, {"trace-configurations": {"7": {"id": 7, "name": "Release"}}} yields one entry:
   * applicationLinkId set to the link id, traceId "7", traceName "Release".
   */
  @SuppressWarnings("unchecked")
  private Collection<Map<String, String>> traceConfigurationsAsList(
      ReadOnlyApplicationLink applicationLink, Map<String, ?> traceConfigurations) {
    Map<Object, Map<Object, Object>> byId =
        (Map<Object, Map<Object, Object>>) traceConfigurations.get("trace-configurations");
    Collection<Map<Object, Object>> configurations = byId.values();
    Collection<Map<String, String>> traces = new ArrayList<>(configurations.size());
    for (val configuration : configurations) {
      // toString() turns numeric ids into strings, so every entry is a String-to-String map tagged
      // with the link it came from, ready for a later applicationLinkFromId lookup.
      traces.add(
          HashMap.of(
                  "applicationLinkId", applicationLink.getId().get(),
                  "traceId", configuration.get("id").toString(),
                  "traceName", configuration.get("name").toString())
              .toJavaMap());
    }
    return traces;
  }
}
