/*
 * Adapts a caller-supplied writer callback into a downloadable response under a file name. The
 * writer can either stream straight into a caller's output stream or be run once into memory to
 * produce a byte-backed response. The superclass is given no bytes, because content only exists
 * after the callback runs.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class ConsumerFileContent extends HttpResponse implements Supplier<HttpResponse>, BiConsumer<OutputStream, Boolean>
{
    @NotNull
    private final BiConsumer<OutputStream, Boolean> consumer;

    public ConsumerFileContent(@NotNull BiConsumer<OutputStream, Boolean> consumer, String fileName)
    {
        super(null, fileName);
        // The null check runs at construction, so get() and accept() can call the callback without
        // checking it again.
        this.consumer = Objects.requireNonNull(consumer, "Cannot create file content supplier. The outputstream consumer is null.");
    }

    @Override
    public HttpResponse get()
    {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        // The flush flag is always true here, and each get() call runs the callback again into a
        // fresh buffer, building a new response every time.
        consumer.accept(s, true);
        return new HttpResponse(s.toByteArray(), getFileName());
    }

    @Override
    public void accept(OutputStream outputStream, Boolean flush)
    {
        consumer.accept(outputStream, flush);
    }
}
