/*
 * Provides real servers on loopback for tests that talk to the network: an SMB daemon launched by
 * a shell script and reused across tests, and an in-process Apache FtpServer built per call. smb()
 * guards the start with a port probe, so any test may call it first; ftp() returns a started
 * server that the caller must stop and whose chosen port port() reads back.
 */
package niva.com.cameraupload;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

/** Real servers on loopback for the upload tests: Debian's smbd and an in-process FTP server. */
class Servers {
    /**
     * Fixed port for smbd; tests embed it in server_name as host:port.
     */
    static final int SMB_PORT = 4445;

    /**
     * Starts smbd (src/test/smb.sh) unless it runs already, as .ci/run starts it and stops it
     * after the tests; returns the folder holding the shares "guest" and "user".
     */
    static synchronized File smb() throws Exception {
        // This path and the script path are relative, so they resolve against the directory the
        // tests run from.
        File dir = new File("target/smb").getAbsoluteFile();
        // An open port is taken as smbd already running; synchronized keeps two callers from
        // launching it at once.
        if (!accepts(SMB_PORT)) {
            Process p = new ProcessBuilder("bash", "src/test/smb.sh", dir.getPath()).redirectErrorStream(true).start();
            // Output, with stderr merged in, is read fully before waitFor so a full pipe cannot
            // stall the script; it becomes the exception message on a non-zero exit.
            String[] out = new String(p.getInputStream().readAllBytes()).trim().split("\n");
            if (p.waitFor() != 0) throw new IllegalStateException(String.join("\n", out));
            // The script may return before smbd listens, so the port is polled every 50 ms for up
            // to 10 s.
            long end = System.currentTimeMillis() + 10_000;
            while (!accepts(SMB_PORT)) {
                if (System.currentTimeMillis() > end) throw new IllegalStateException("smbd did not start");
                Thread.sleep(50);
            }
        }
        return dir;
    }

    /**
     * True when a TCP connection to the loopback port opens; any exception, refused or otherwise,
     * gives false, and the socket is closed at once.
     */
    static boolean accepts(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** An FTP server (explicit TLS when tls) on a free loopback port serving root, for user camup and anonymous. */
    static FtpServer ftp(File root, boolean tls) throws Exception {
        // The keystore and users file are placed beside root and named after it.
        root.mkdirs();
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port, read later through port().
        listener.setPort(0);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        // Passive data connections advertise loopback as well, so clients are never sent elsewhere
        // for transfers.
        data.setPassiveExternalAddress("127.0.0.1");
        data.setIdleTime(3);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        if (tls) {
            // Removed first because keytool refuses to generate a key under an alias that already
            // exists in the keystore.
            File keystore = new File(root.getParentFile(), root.getName() + ".p12");
            keystore.delete();
            Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "ftp", "-keyalg", "RSA",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret",
                    "-keypass", "secret", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost")
                    .redirectErrorStream(true).start();
            // Drains output so keytool cannot block on a full pipe before waitFor.
            p.getInputStream().readAllBytes();
            p.waitFor();
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keystore);
            ssl.setKeystorePassword("secret");
            ssl.setKeystoreType("PKCS12");
            listener.setSslConfiguration(ssl.createSslConfiguration());
            // Explicit mode: the control connection starts plain and the client upgrades it to
            // TLS.
            listener.setImplicitSsl(false);
        }
        serverFactory.addListener("default", listener.createListener());
        // createNewFile leaves an existing file in place; saving the two users below rewrites
        // their entries in it.
        File users = new File(root.getParentFile(), root.getName() + ".users");
        users.createNewFile();
        PropertiesUserManagerFactory userFactory = new PropertiesUserManagerFactory();
        userFactory.setFile(users);
        // Passwords are kept and compared as plain text, matching the "camup" the tests send.
        userFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = userFactory.createUserManager();
        List<Authority> write = Collections.singletonList(new WritePermission());
        // Both accounts share root as home and get write permission, so either login sees and can
        // change the same tree.
        for (String name : new String[]{"camup", "anonymous"}) {
            BaseUser user = new BaseUser();
            user.setName(name);
            user.setPassword(name.equals("camup") ? "camup" : "");
            user.setHomeDirectory(root.getAbsolutePath());
            user.setAuthorities(write);
            userManager.save(user);
        }
        serverFactory.setUserManager(userManager);
        ConnectionConfigFactory connection = new ConnectionConfigFactory();
        // Lets tests browse the server with user_name_password_required off.
        connection.setAnonymousLoginEnabled(true);
        serverFactory.setConnectionConfig(connection.createConnectionConfig());
        // Like many servers it has no MLST, so the app takes remote sizes from the listing.
        CommandFactoryFactory commands = new CommandFactoryFactory();
        // Every MLST request gets a 502 reply and nothing else.
        commands.addCommand("MLST", (session, context, request) -> session.write(new DefaultFtpReply(502, "MLST not implemented")));
        serverFactory.setCommandFactory(commands.createCommandFactory());
        FtpServer server = serverFactory.createServer();
        // Starting binds the listener, after which port() reports the real port.
        server.start();
        return server;
    }

    static int port(FtpServer server) {
        // Works only for the DefaultFtpServer that ftp() builds, through its listener named
        // "default".
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }
}
