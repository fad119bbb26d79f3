/*
 * Exposes BaseTransport's static resolve and factory methods through a final class, each method
 * passing its arguments unchanged to the same-named BaseTransport method and returning its result.
 */
package app.protocol.base;

/**
 * Static accessors that delegate to BaseTransport.
 */

public final class TransportFactory extends BaseTransport
{
    public static int resolveIndex(int majorVersion, int minor)
    {
        return BaseTransport.resolveIndex(majorVersion, minor);
    }

    public static int resolveOffset(int majorVersion, int minor)
    {
        return BaseTransport.resolveOffset(majorVersion, minor);
    }

    /**
     * The length argument is forwarded as given, alongside majorVersion and minor.
     */
    public static int resolveChecksum(int majorVersion, int minor, int length)
    {
        return BaseTransport.resolveChecksum(majorVersion, minor, length);
    }

    public static FrameReader createReader(int majorVersion, int minor)
    {
        return BaseTransport.createReader(majorVersion, minor);
    }

    public static FrameWriter createWriter(int majorVersion, int minor)
    {
        return BaseTransport.createWriter(majorVersion, minor);
    }
}
