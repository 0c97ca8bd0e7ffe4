package app.belvenor;

import g.b0;
import g.v;
import g.z;

import java.io.IOException;

public class ThrottleInterceptor implements v
{
    long lastRequestTime = 0;

    @Override
    public b0 a(v.a chain) throws IOException
    {
        long time = System.currentTimeMillis();
        long timeLapsed = time - lastRequestTime;
        // The sleep is a full 250 ms rather than the remainder, so consecutive calls are at least
        // 250 ms apart.
        if (timeLapsed < 250)
        {
            try {
                Thread.sleep(250);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The timestamp is taken after any sleep, so spacing is measured from when the previous
        // request was actually sent.
        lastRequestTime = System.currentTimeMillis();
        z req = chain.b();

        return chain.a(req);
    }
}
