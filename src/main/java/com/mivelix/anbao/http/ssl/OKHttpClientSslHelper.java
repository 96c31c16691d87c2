/*
 * Builds the TLS setup for HTTPS calls from two bundled key stores: a PKCS12 client store that
 * supplies the client key, and a BKS store of trusted certificates. getSslSocketFactory and
 * getSSLContext each load both stores, build a TLS context with key and trust managers, and cache
 * the result in their own static field. Both also publish the loaded trust store to the volatile
 * trustStore, which EBTrustManager reads on every check. getHttpsURLConnection prepares a
 * connection from the cached context. The builders signal failure by returning null instead of
 * throwing.
 */
package com.mivelix.anbao.http.ssl;

import android.content.Context;
import android.util.Log;

import com.mivelix.anbao.R;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 类名 OkHttpClient请求时SSL证书校验帮助工具类
 */
public class OKHttpClientSslHelper
{

    /**
     * Unlocks both the PKCS12 client store and the private key inside it, since it is passed to
     * load and to KeyManagerFactory.init.
     */
    public static final String KEY_STORE_PASSWORD = "<KEY_STORE_PASSWORD>";

    // 客户端的证书和密码
    public static final int KEY_STORE_CLIENT_PATH = R.raw.clientss0001;

    public static final String SSL_KEY_NAME = "Client";

    // 根证书和密码
    private static final int KEY_STORE_TRUST_PATH = R.raw.rootca;

    private static final String KEY_STORE_TRUST_PASSWORD = "<KEY_STORE_TRUST_PASSWORD>";

    // 加载证书，密钥
    private static final String KEY_STORE_TYPE_P12 = "PKCS12";

    // 加载信任证书，密钥
    private static final String KEY_STORE_TYPE_BKS = "BKS";

    /**
     * Set by getSslSocketFactory on its first successful build. A failed build leaves it null, so
     * the next call retries from scratch.
     */
    private static SSLSocketFactory sslSocketFactory;

    /**
     * Separate cache for getSSLContext, filled by its own load of both stores, so the raw
     * resources may be read once per cache.
     */
    private static SSLContext sslContext;

    /**
     * Volatile so a store loaded on one thread is visible to EBTrustManager checks on another.
     * Until a builder sets it, it is null and delegate() falls back to the platform's default
     * trust source.
     */
    private static volatile KeyStore trustStore;

    /**
     * Shared instance; it reads trustStore on each check, so it follows whichever store was loaded
     * last.
     */
    public static EBTrustManager ebTrustManager = new EBTrustManager();

    public static EBHostnameVerifier ebHostnameVerifier = new EBHostnameVerifier();

    // 获取SSLSocketFactory.
    public static SSLSocketFactory getSslSocketFactory(Context context,
                                                       int id)
    {
        try {

            // The build below runs only until one build succeeds; later calls return the cached
            // factory and ignore their arguments.
            if (sslSocketFactory == null)
            {
                // CA证书处理
                KeyStore clientKeyStore = KeyStore
                        .getInstance(KEY_STORE_TYPE_P12);
                KeyStore trustKeyStore = KeyStore
                        .getInstance(KEY_STORE_TYPE_BKS);

                InputStream clientIn = context.getResources().openRawResource(
                        KEY_STORE_CLIENT_PATH);
                InputStream in = context.getResources().openRawResource(
                        KEY_STORE_TRUST_PATH);

                // A load failure is only printed. trustStore is then not updated, and construction
                // goes on with the unloaded stores.
                try
                {
                    clientKeyStore.load(clientIn,
                            KEY_STORE_PASSWORD.toCharArray());
                    trustKeyStore.load(in,
                            KEY_STORE_TRUST_PASSWORD.toCharArray());
                    trustStore = trustKeyStore;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Each stream is closed in its own try, so a failure closing one still lets
                    // the other close.
                    try
                    {
                        clientIn.close();
                    }
                    catch (Exception ignored)
                    {
                    }
                    try
                    {
                        in.close();
                    }
                    catch (Exception ignored)
                    {
                    }
                }

                SSLContext tlsContext = SSLContext.getInstance("TLS");
                tlsContext.init(null, new TrustManager[]
                        {
                                ebTrustManager
                        }, null);

                // 创建TrustManager
                TrustManagerFactory trustManagerFactory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // 用我们之前的keyStore实例初始化TrustManagerFactory,这样tmf就会信任keyStore中的证书
                trustManagerFactory.init(trustKeyStore);
                // 创建KeyManager
                KeyManagerFactory keyManagerFactory = KeyManagerFactory
                        .getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // 用客户端keyStore实例初始化KeyManagerFactory
                keyManagerFactory.init(clientKeyStore,
                        KEY_STORE_PASSWORD.toCharArray());
                // 初始化SSLContext
                tlsContext.init(keyManagerFactory.getKeyManagers(),
                        trustManagerFactory.getTrustManagers(),
                        new SecureRandom());

                // Only a fully built factory is stored, so an exception anywhere above leaves the
                // cache empty.
                sslSocketFactory = tlsContext.getSocketFactory();
                return sslSocketFactory;
            }
            else
            {
                return sslSocketFactory;
            }
        }
        catch (KeyManagementException | KeyStoreException | NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reached only after an exception, so callers must handle a null factory.
        return null;
    }


    /**
     * Builds a fresh, uncached factory with EBTrustManager and no client key, so it sends no
     * client certificate. Its trust follows trustStore, or the platform default while that is
     * null. Any exception is swallowed and null is returned.
     */
    public static SSLSocketFactory createSSLSocketFactory() {

        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{new EBTrustManager()}, new SecureRandom
                    ());
            ssfFactory = sc.getSocketFactory();

        } catch (Exception e) {

        }
        return ssfFactory;
    }


    /**
     * Loads the stores the same way as getSslSocketFactory, but caches the SSLContext itself so
     * getHttpsURLConnection can take a socket factory from it on each call. Errors are logged and
     * null is returned, leaving the cache empty for a retry.
     */
    private static SSLContext getSSLContext(Context context)
    {
        try
        {
            if (sslContext == null)
            {

                KeyStore clientKeyStore = KeyStore
                        .getInstance(KEY_STORE_TYPE_P12);
                KeyStore trustKeyStore = KeyStore
                        .getInstance(KEY_STORE_TYPE_BKS);

                InputStream clientIn = context.getResources().openRawResource(
                        KEY_STORE_CLIENT_PATH);
                InputStream in = context.getResources().openRawResource(
                        KEY_STORE_TRUST_PATH);
                try
                {
                    clientKeyStore.load(clientIn,
                            KEY_STORE_PASSWORD.toCharArray());
                    trustKeyStore.load(in,
                            KEY_STORE_TRUST_PASSWORD.toCharArray());
                    trustStore = trustKeyStore;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    try
                    {
                        clientIn.close();
                    }
                    catch (Exception ignored)
                    {
                    }
                    try
                    {
                        in.close();
                    }
                    catch (Exception ignored)
                    {
                    }
                }

                // Built in a local and cached only once complete, as in getSslSocketFactory: a
                // failure leaves nothing half-built behind, and no other thread sees it unfinished.
                SSLContext tlsContext = SSLContext.getInstance("TLS");
                tlsContext.init(null, new TrustManager[]
                        {
                                ebTrustManager
                        }, null);

                // 创建TrustManager
                TrustManagerFactory trustManagerFactory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // 用我们之前的keyStore实例初始化TrustManagerFactory,这样tmf就会信任keyStore中的证书
                trustManagerFactory.init(trustKeyStore);
                // 创建KeyManager
                KeyManagerFactory keyManagerFactory = KeyManagerFactory
                        .getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // 用客户端keyStore实例初始化KeyManagerFactory
                keyManagerFactory.init(clientKeyStore,
                        KEY_STORE_PASSWORD.toCharArray());
                // 初始化SSLContext
                tlsContext.init(keyManagerFactory.getKeyManagers(),
                        trustManagerFactory.getTrustManagers(),
                        new SecureRandom());
                sslContext = tlsContext;
            }
            return sslContext;
        }
        catch (Exception e)
        {
            Log.e("tag", e.getMessage(), e);
        }
        return null;
    }

    public static HttpsURLConnection getHttpsURLConnection(Context c,
                                                           String url, String method)
    {
        HttpsURLConnection httpsUrlCon = null;
        try
        {
            // A null context means the stores could not be turned into a context; the method then
            // returns null without opening anything.
            SSLContext sslContext = getSSLContext(c);
            if (sslContext != null)
            {
                // openConnection only creates the object. A non-HTTPS URL fails the cast before
                // assignment, lands in the catch and yields null.
                httpsUrlCon = (HttpsURLConnection) (new URL(
                        url).openConnection());

                httpsUrlCon.setHostnameVerifier(ebHostnameVerifier);
                httpsUrlCon.setSSLSocketFactory(sslContext.getSocketFactory());
                httpsUrlCon.setRequestMethod(method);
                // Output and input are both enabled so callers can write a request body and read
                // the reply; caching is off.
                httpsUrlCon.setDoOutput(true);
                httpsUrlCon.setDoInput(true);
                httpsUrlCon.setUseCaches(false);
                // 30 * 1000 ms gives a 30-second connect timeout. No read timeout is set here.
                httpsUrlCon.setConnectTimeout(30 * 1000);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The connection is returned unconnected; the caller connects, writes and reads.
        return httpsUrlCon;
    }

    /**
     * Adds no rule of its own: each verify asks HttpsURLConnection for the current default
     * verifier, so a later change to that default takes effect.
     */
    public static class EBHostnameVerifier implements HostnameVerifier
    {

        @Override
        public boolean verify(String hostname, SSLSession session)
        {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    /**
     * Checks certificates against whatever trustStore holds when the call is made, not at
     * construction, so a shared instance picks up stores loaded later.
     */
    public static class EBTrustManager implements X509TrustManager
    {
        /**
         * Builds a new TrustManagerFactory on every call and returns its first X509TrustManager;
         * with trustStore null, init uses the platform's default trust source. Setup errors become
         * a CertificateException, which fails the handshake.
         */
        private X509TrustManager delegate() throws CertificateException
        {
            try
            {
                TrustManagerFactory factory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(trustStore);
                for (TrustManager tm : factory.getTrustManagers())
                {
                    if (tm instanceof X509TrustManager)
                    {
                        return (X509TrustManager) tm;
                    }
                }
            }
            catch (NoSuchAlgorithmException | KeyStoreException e)
            {
                throw new CertificateException(e);
            }
            throw new CertificateException("No X509TrustManager available");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates,
                                       String s) throws CertificateException
        {
            delegate().checkClientTrusted(x509Certificates, s);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates,
                                       String s) throws CertificateException
        {
            delegate().checkServerTrusted(x509Certificates, s);
        }

        /**
         * Returns an empty array instead of throwing when no delegate can be built, because this
         * method cannot throw CertificateException.
         */
        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            try
            {
                return delegate().getAcceptedIssuers();
            }
            catch (CertificateException e)
            {
                return new X509Certificate[0];
            }
        }
    }

}
