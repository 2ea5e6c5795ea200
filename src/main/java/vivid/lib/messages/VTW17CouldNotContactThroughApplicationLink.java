package vivid.lib.messages;

import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import vivid.lib.I18n;

/**
 *
 * Message VTW-17
 *
 */
public class VTW17CouldNotContactThroughApplicationLink extends CodedMessage {


    private static final String I18N_KEY = "vivid.trace.warning.vtw-17-could-not-contact-through-application-link";


    /*
     * PRIVATE INTERFACE
     *
     * "Static cling" means that the instantiation of this object does not take any parameters into its state.  It is a
     * stateless node that encapsulates process for building messages, which are, after all, functions that take
     * parameters and produce a single nugget of information.
     *
     * This static instance serves just to take advantage of the CodedMessage machinery to initialize this message with the message type and code.
     *
     * This object is not stateful and we encourage concurrent accesses.
     */

    private VTW17CouldNotContactThroughApplicationLink() {
    }

    /**
     * The VTW prefix makes this a WARNING with code VTW-17.
     */
    private static final VTW17CouldNotContactThroughApplicationLink M = new VTW17CouldNotContactThroughApplicationLink();


    public static Message message(Option<I18nResolver> i18nResolver, ReadOnlyApplicationLink applicationLink, String description) {
        // Text arguments in order: link name, display URL, link id, description. URL and id go
        // through toString, so neither may be null. No supplementary details are added.
        return new Message.MessageBuilder(M.getMessageType(), I18n.getText(i18nResolver, I18N_KEY,
                applicationLink.getName(), applicationLink.getDisplayUrl().toString(), applicationLink.getId().toString(), description))
                .code(M.getMessageCode())
                .build();
    }


}
