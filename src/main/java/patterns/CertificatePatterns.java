package patterns;

import java.util.regex.Pattern;

/**
 * Patterns over certificate names.
 */
public class CertificatePatterns {
    /** The organization (O=) part of an issuer's distinguished name; group 1 is its value. */
    public static final Pattern ISSUER_PATTERN = Pattern.compile("(?:^|[,;/]\\s*)O=(\"[^\"]*\"|[^,;/]*)");
}
