package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import vivid.lib.I18n;

/**
 * Message VTE-20
 *
 */
public class VTE20UnknownObject extends CodedMessage {


    private static final String I18N_KEY = "vivid.trace.error.vte-20-unknown-object";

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

    private VTE20UnknownObject() {
    }

    /**
     * The class name gives type ERROR and code VTE-20.
     */
    private static final VTE20UnknownObject M = new VTE20UnknownObject();


    public static Message message(Option<I18nResolver> i18nResolver, String objectTypeI18nKey, String id) {
        // The kind of object is itself an i18n key; its text and the id are passed to the text in that order.
        return new Message.MessageBuilder(M.getMessageType(), I18n.getText(i18nResolver, I18N_KEY, I18n.getText(i18nResolver, objectTypeI18nKey), id))
                .code(M.getMessageCode())
                .build();
    }


}
