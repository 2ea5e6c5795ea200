package vivid.lib;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import java.io.Serializable;

/**
 * Internationalized texts
 *
 */
public class I18n {

    private I18n() {
    }

    /**
     * @return The resolver's text for the key, or the key itself when there is no resolver.
     */
    public static String getText(Option<I18nResolver> i18nResolver, String key, Serializable... arguments) {
        return i18nResolver.isDefined() ? i18nResolver.get().getText(key, arguments) : key;
    }
}
