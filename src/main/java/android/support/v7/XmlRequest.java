/*
 * Downloads one URL and hands its body to an ApiXmlParser, recording every failure as a code and
 * message on the parser's ErrorInfo instead of throwing. The constructor turns the Uri.Builder
 * into a URL and loads a generic error text. execute checks connectivity, then opens the stream
 * through openStream with the monitor's timeouts. It reads the whole body as UTF-8, passes it to
 * parser.parseXml, and finally closes and clears the stream field. Network failures give code 1,
 * unexpected opening failures give code 3, and reading or parsing failures give code 5.
 */
package android.support.v7;

import android.net.Uri;
import android.os.Build;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.StitcherLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class XmlRequest {

    private static final String TAG = XmlRequest.class.getSimpleName();

    /**
     * Shown in place of the exception and URL detail unless ApiConstants.debugLogging is set.
     */
    private final String errorMessage;
    protected URL url;
    protected InputStream stream;

    protected XmlRequest(Uri.Builder urlString) throws MalformedURLException {
        url = null;
        stream = null;

        try {
            url = new URL(urlString.toString());
            errorMessage = StitcherApp.getAppContext().getString(R.string.error_message);
        } catch (Throwable e) {
            // The throw keyword tells the compiler this path never completes normally. Inferring
            // RuntimeException avoids declaring the checked types that the catch may hold.
            throw XmlRequest.<RuntimeException>rethrowUnchecked(e);
        }
    }

    public ApiXmlParser.ErrorInfo execute(ApiXmlParser parser) {
        ApiXmlParser.ErrorInfo errorInfo = parser.getErrorInfo();

        // Without a network, code 1 is returned and no connection is attempted.
        if (!DeviceStatusMonitor.getInstance().isNetworkConnected()) {
            errorInfo.setError(1, "No active network");
            return errorInfo;
        }

        try {
            // The read timeout is passed first and the request timeout second, matching
            // openStream's socket-then-connection parameter order.
            stream = openStream(DeviceStatusMonitor.getInstance().getReadTimeout(), DeviceStatusMonitor.getInstance().getRequestTimeout());
        } catch (UnknownHostException uhe) {
            errorInfo.setError(1, ApiConstants.debugLogging ? "UnknownHostException: URL = " + url : errorMessage);
            StitcherLogger.e(TAG, errorInfo.getErrorMessage(), uhe);
            return errorInfo;
        } catch (SocketTimeoutException ste) {
            errorInfo.setError(1, ApiConstants.debugLogging ? "SocketTimeoutException: URL = " + url : errorMessage);
            StitcherLogger.e(TAG, errorInfo.getErrorMessage(), ste);
            return errorInfo;
        } catch (IOException ioe) {
            errorInfo.setError(1, ApiConstants.debugLogging ? "IOException: URL = " + url : errorMessage);
            StitcherLogger.e(TAG, errorInfo.getErrorMessage(), ioe);
            return errorInfo;
        } catch (Throwable e) {
            errorInfo.setError(3, ApiConstants.debugLogging ? "Throwable: URL = " + url : errorMessage);
            StitcherLogger.e(TAG, errorInfo.getErrorMessage(), e);
            return errorInfo;
        }

        if (stream != null) {
            try {
                StringBuilder xml = new StringBuilder(8192);
                InputStreamReader reader = null;

                // Read errors are only logged, so whatever text arrived before the failure is
                // still parsed, possibly as an empty string.
                try {
                    reader = new InputStreamReader(stream, "UTF-8");

                    int count;

                    char[] buf = new char[8192];
                    while ((count = reader.read(buf)) != -1) {
                        xml.append(buf, 0, count);
                    }
                } catch (Throwable e) {
                    StitcherLogger.e(TAG, e);
                } finally {
                    if (reader != null) {
                        // An IOException from close reaches the outer IOException handler and
                        // gives code 5.
                        reader.close();
                    }
                }

                // Below Android M, the text first passes through UrlUtils.encode before parsing.
                parser.parseXml(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? UrlUtils.encode(xml.toString()) : xml.toString());
            } catch (ParserConfigurationException pce) {
                errorInfo.setError(5, ApiConstants.debugLogging ? "ParserConfigurationException: URL = " + url : errorMessage);
                StitcherLogger.e(TAG, errorInfo.getErrorMessage(), pce);
            } catch (SAXException se) {
                // An error the server sent (a parser's own check then fails the parse) is kept.
                if (errorInfo.getErrorCode() == 0)
                    errorInfo.setError(5, ApiConstants.debugLogging ? "SAXException: URL = " + url : errorMessage);
                // Ad and sponsor results log this case only at debug level.
                if (errorInfo instanceof XmlAdParser.XmlAdResult || errorInfo instanceof QuestionParser.XmlSponsorResult) {
                    StitcherLogger.d(TAG, "Ignoring SaxException for XmlAdData: URL = " + url);

                } else {
                    StitcherLogger.e(TAG, errorInfo.getErrorMessage(), se);
                }
            } catch (IOException ioe) {
                errorInfo.setError(5, ApiConstants.debugLogging ? "IOException: URL = " + url : errorMessage);
                StitcherLogger.e(TAG, errorInfo.getErrorMessage(), ioe);
            } catch (NumberFormatException twe) {
                errorInfo.setError(5, ApiConstants.debugLogging ? "NumberFormatException: URL = " + url : errorMessage);
                StitcherLogger.e(TAG, errorInfo.getErrorMessage(), twe);
            } catch (NullPointerException npe) {
                errorInfo.setError(5, ApiConstants.debugLogging ? "NullPointerException: URL = " + url : errorMessage);
                StitcherLogger.e(TAG, errorInfo.getErrorMessage(), npe);
            } catch (Exception e) {
                errorInfo.setError(5, ApiConstants.debugLogging ? "Unknown Exception: URL = " + url : errorMessage);
                StitcherLogger.e(TAG, errorInfo.getErrorMessage(), e);
            } finally {
                // Clearing the field in a nested finally leaves it null even if close throws.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        StitcherLogger.e(TAG, e);
                    } finally {
                        stream = null;
                    }
                }
            }
            return errorInfo;
        }

        // Reached only when openStream returned null without throwing.
        errorInfo.setError(5, "No input stream");
        return errorInfo;
    }

    /**
     * Caching is off, so each call reaches the server. Connection errors propagate to execute,
     * which classifies them.
     */
    protected InputStream openStream(int timeoutSocket, int timeoutConnection) throws IOException {
        URLConnection urlc = url.openConnection();
        urlc.setConnectTimeout(timeoutConnection);
        urlc.setReadTimeout(timeoutSocket);
        urlc.setUseCaches(false);
        urlc.connect();
        return urlc.getInputStream();
    }

    // Rethrows the original exception (e.g. a MalformedURLException) unwrapped
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Generic casts are erased, so the original object is thrown unchanged whatever T is.
        throw (T) thrown;
    }
}
