// SKELETON
package torrotro.libraries.context;

/**
 * The Java side of the context library, published to JS as {@code ctx_proxy}.
 */
public class ContextProxy {
}
