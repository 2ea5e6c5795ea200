package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import vivid.lib.I18n;

/**
 * Message VTE-29
 *
 */
public class VTE29NoApplicationLinks extends CodedMessage {


    private static final String I18N_KEY = "vivid.trace.error.vte-29-no-application-links";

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

    private VTE29NoApplicationLinks() {
    }

    /**
     * The class name gives type ERROR and code VTE-29.
     */
    private static final VTE29NoApplicationLinks M = new VTE29NoApplicationLinks();


    public static Message message(Option<I18nResolver> i18nResolver, String productName, String detail) {
        // Product name and detail are passed to the text in that order; no details beyond type,
        // message and code are added.
        return new Message.MessageBuilder(M.getMessageType(), I18n.getText(i18nResolver, I18N_KEY, productName, detail))
                .code(M.getMessageCode())
                .build();
    }


}
