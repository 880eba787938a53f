package torrotro.license;

/**
 * The licence the tool runs under.
 */
public class License {
}
