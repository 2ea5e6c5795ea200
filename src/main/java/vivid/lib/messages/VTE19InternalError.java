package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import vivid.lib.I18n;

import static vivid.lib.messages.CommonMessageDetailKeys.STACK_TRACE_KEY;
import static vivid.lib.messages.CommonMessageDetailKeys.SUPPLEMENTARY_MESSAGE_KEY;

/**
 * Message VTE-19
 *
 */
public class VTE19InternalError extends CodedMessage {

    /**
     * Must match the code CodedMessage derives from the class name; the two are not linked.
     */
    public static final String MESSAGE_CODE = "VTE-19";

    private static final String I18N_KEY = "vivid.trace.error.vte-19-internal-error";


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

    private VTE19InternalError() {
    }

    /**
     * Built once at class load, only to read the type and code parsed from the class name.
     */
    private static final VTE19InternalError M = new VTE19InternalError();


    public static Message message(Option<I18nResolver> i18nResolver, String details) {
        return new Message.MessageBuilder(M.getMessageType(), I18n.getText(i18nResolver, I18N_KEY))
                .code(M.getMessageCode())
                .addDetail(SUPPLEMENTARY_MESSAGE_KEY, details)
                .build();
    }

    public static Message message(Option<I18nResolver> i18nResolver, String details, Throwable t) {
        return builder(i18nResolver, details, t).build();

    }

    /**
     * Returns the unbuilt builder so callers can add details before build.
     */
    public static Message.MessageBuilder builder(Option<I18nResolver> i18nResolver, String details, Throwable t) {
        return new Message.MessageBuilder(M.getMessageType(), I18n.getText(i18nResolver, I18N_KEY))
                .code(M.getMessageCode())
                .addDetail(STACK_TRACE_KEY, stackTraceAsString(t))
                .addDetail(SUPPLEMENTARY_MESSAGE_KEY, details);
    }


    /**
     * Build a message without any access to an I18nResolver.
     */
    public static Message hardcodedMessage(Throwable t) {
        // Needs no resolver, so the text is fixed and no supplementary detail is added.
        return new Message.MessageBuilder(M.getMessageType(), "VTE-19: An internal error occurred. For support, please report the following information to Vivid Support.")
                .code(M.getMessageCode())
                .addDetail(STACK_TRACE_KEY, stackTraceAsString(t))
                .build();
    }


    private static String stackTraceAsString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        try {
            // A throwable without a message writes the word null on the first line.
            pw.append(t.getMessage());
            pw.append("\n");
            t.printStackTrace(pw);
        } finally {
            pw.close();
        }
        try {
            // Closing a StringWriter has no effect, so its buffer can still be read below.
            sw.close();
        } catch (IOException e) {
            // Should never happen...
        }
        return sw.getBuffer().toString();
    }

}
