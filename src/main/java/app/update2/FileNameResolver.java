package app.update2;

import java.io.File;

/**
 * Implementations decide what name a given file goes by.
 */
public interface FileNameResolver {
    String resolveName(File file);
}
