package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import vivid.lib.I18n;

/**
 * Message VTE-27
 *
 */
public class VTE27MalformedRequest extends CodedMessage {


    private static final String I18N_KEY = "vivid.trace.error.vte-27-malformed-request";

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

    private VTE27MalformedRequest() {
    }

    /**
     * The class name gives type ERROR and code VTE-27.
     */
    private static final VTE27MalformedRequest M = new VTE27MalformedRequest();


    public static Message message(Option<I18nResolver> i18nResolver, String details) {
        // The details say what could not be interpreted.
        return new Message.MessageBuilder(M.getMessageType(), I18n.getText(i18nResolver, I18N_KEY, details))
                .code(M.getMessageCode())
                .build();
    }


}
