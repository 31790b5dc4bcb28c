/*
 * Supplies React Native's networking layer with an OkHttp client that pins certificates for a
 * single host. The client keeps the provider's default configuration and only adds a
 * CertificatePinner.
 */
package io.solbedor.development;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.OkHttpClientProvider;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

public class SSLPinnerFactory implements OkHttpClientFactory {
    /**
     * The only host that is pinned. Requests to any other host go through the client without pin
     * checks.
     */
    private static String hostname = "api1.shop-backend.example";
    
    @Override
    public OkHttpClient createNewNetworkModuleClient() {
        String pinSHA256 = "sha256/j8SsBvL1yl4jVZjvLPOdgnXvipWd9JBQbaONRNOo3FA=";
        String pinSHA256Backup = "sha256/r8cPdlJfqn8XDzqhLzyyIl2cDALEN+XQhg1nhTK7zHE=";
        String pinSHA256BackupLetsEncrypt = "sha256/J6m6Ia32d4B1VK6JepKQupU1LC4YLk3HiKrTGInAlmk=";
        String pinSHA256BackupLetsEncrypt2 = "sha256/RHf0XUObAd9iTmRGfNAzkFnu33Jabwni/er+9fyXQL8=";
        String pinSHA256BackupLetsEncrypt3 = "sha256/nYCGvc7IXhaEGB+lZO8vEfsHJOvUDhUQCjg8DNjOjE8=";
        
        // All five pins are registered for the same host. A connection succeeds when any
        // certificate in the server's chain matches at least one of them, so the extra pins let
        // the chain change without breaking requests.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
            .add(hostname, pinSHA256)
            .add(hostname, pinSHA256Backup)
            .add(hostname, pinSHA256BackupLetsEncrypt)
            .add(hostname, pinSHA256BackupLetsEncrypt2)
            .add(hostname, pinSHA256BackupLetsEncrypt3)
            .build();
        
        // Starts from OkHttpClientProvider's builder, so React Native's usual client settings stay
        // in place alongside the pinner.
        return OkHttpClientProvider.createClientBuilder()
        .certificatePinner(certificatePinner)
        .build();
    }
}
