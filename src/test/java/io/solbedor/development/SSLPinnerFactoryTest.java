/*
 * Checks that the OkHttp client React Native builds through OkHttpClientProvider enforces a
 * certificate pin for the api1 host and not for the cdn host. One certificate names both hosts and
 * is trusted by the client, so the handshake succeeds for both. Only the pin can then refuse the
 * api1 call.
 */
package io.solbedor.development;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.facebook.react.modules.network.OkHttpClientProvider;

import java.net.InetAddress;
import java.net.Proxy;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SSLPinnerFactoryTest {
  @Test
  public void pinnedHostIsRefusedAndOtherHostAccepted() throws Exception {
    HeldCertificate certificate = new HeldCertificate.Builder()
        .addSubjectAlternativeName("api1.shop-backend.example")
        .addSubjectAlternativeName("cdn.shop-backend.example")
        .build();
    HandshakeCertificates trusted = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
    try (MockWebServer server = new MockWebServer()) {
      // false means the server speaks TLS directly rather than tunnelling through a proxy, which
      // matches NO_PROXY below.
      server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
      server.enqueue(new MockResponse().setBody("ok"));
      // React Native's network client, with this machine's server and certificate in place of the
      // internet's.
      OkHttpClient client = OkHttpClientProvider.createClient().newBuilder()
          .proxy(Proxy.NO_PROXY)
          .dns(host -> List.of(InetAddress.getLoopbackAddress()))
          .sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager())
          .build();
      String port = ":" + server.getPort() + "/";

      // The pin is checked after the handshake, so the failure is SSLPeerUnverifiedException with
      // OkHttp's pinning message, not a trust error.
      SSLPeerUnverifiedException refused = assertThrows(SSLPeerUnverifiedException.class,
          () -> client.newCall(new Request.Builder().url("https://api1.shop-backend.example" + port).build()).execute());
      assertTrue(refused.getMessage().startsWith("Certificate pinning failure!"));
      // Only one response is queued. The refused call sends no request, so the cdn call receives
      // it.
      try (Response response = client.newCall(new Request.Builder().url("https://cdn.shop-backend.example" + port).build()).execute()) {
        assertEquals("ok", response.body().string());
      }
    }
  }
}
