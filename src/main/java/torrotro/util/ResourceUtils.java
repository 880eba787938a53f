/*
 * Reads classpath resources as UTF-8 text and builds a FreeMarker configuration whose templates
 * come from the same class loader.
 */
package torrotro.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import freemarker.template.Configuration;
import freemarker.template.TemplateExceptionHandler;

public class ResourceUtils {

    /** The text of a classpath resource (path from the classpath root). */
    public static String readString(String resource) {
        // Try-with-resources closes the stream once it has been read.
        try (InputStream in = ResourceUtils.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                // A missing resource comes back as null, so it is reported by name here.
                throw new IllegalArgumentException("Missing resource " + resource);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            // Wrapping the exception keeps callers free of checked IOException.
            throw new UncheckedIOException(ex);
        }
    }

    /** A FreeMarker configuration loading templates from the classpath, under basePath. */
    public static Configuration createFreeMarkerConfiguration(String basePath) {
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_33);
        cfg.setClassLoaderForTemplateLoading(ResourceUtils.class.getClassLoader(), basePath);
        cfg.setDefaultEncoding("UTF-8");
        // Template errors propagate to the caller. Their logging is switched off below so each
        // error is not reported twice.
        cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        cfg.setLogTemplateExceptions(false);
        return cfg;
    }
}
