/*
 * Stand-in, not app code: the update site that ProjectionUpdates reads its manifest from. It serves
 * /cybercast/downloads/manifest.json over HTTPS on this machine with the version given (newer than
 * the app's or the same), using a self-signed certificate for the site's host name that keytool
 * makes once. The app's SITE stays as written: the start reaches this server through a hosts file
 * that maps the host name to this machine and a trust store holding the certificate; it prints the
 * flags to give the start.
 * Run (as root, for port 443): java -cp target/test-classes com.cymezo.stubs.UpdateSite VERSION
 */
package com.cymezo.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateSite {
    private static final String HOST = "downloads.example";

    public static void main(String[] args) throws Exception {
        File keys = new File("target/update-site.p12"), trust = new File("target/update-trust.p12"),
                hosts = new File("target/update-hosts"), certificate = new File("target/update-site.crt");
        if (!keys.exists()) {
            keytool("-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-keystore", keys.getPath(), "-storepass", "standin");
            keytool("-exportcert", "-alias", "site", "-keystore", keys.getPath(), "-storepass", "standin", "-file", certificate.getPath());
            keytool("-importcert", "-noprompt", "-alias", "site", "-file", certificate.getPath(), "-keystore", trust.getPath(),
                    "-storepass", "standin");
        }
        Files.write(hosts.toPath(), ("127.0.0.1 " + HOST + "\n").getBytes(StandardCharsets.US_ASCII));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keys)) { store.load(input, "standin".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 8);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        byte[] manifest = ("{\"platforms\":{\"phone\":{\"version\":\"" + args[0] + "\"}}}").getBytes(StandardCharsets.UTF_8);
        server.createContext("/cybercast/downloads/manifest.json", exchange -> {
            System.out.println("served version " + args[0]);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, manifest.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(manifest); }
        });
        server.start();
        System.out.println("-DstartArgs=\"-Djdk.net.hosts.file=" + hosts.getAbsolutePath() + " -Djavax.net.ssl.trustStore="
                + trust.getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=standin\"");
    }

    private static void keytool(String... arguments) throws Exception {
        String[] command = new String[arguments.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool failed");
    }
}
