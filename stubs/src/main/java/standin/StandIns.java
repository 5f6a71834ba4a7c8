package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.apache.flink.configuration.CheckpointingOptions;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.RestOptions;
import org.apache.flink.runtime.minicluster.MiniCluster;
import org.apache.flink.runtime.minicluster.MiniClusterConfiguration;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts, on 127.0.0.1, the stand-ins of the other services and hosts this service runs against:
 * <ul>
 * <li>the stand-in web server of the other services ({@link StandInWebApp}), port standin.web.port (18080);</li>
 * <li>Mongo: an in-memory mongo-java-server, port standin.mongo.port (27017);</li>
 * <li>FTP: an Apache FtpServer, port standin.ftp.port (2121), user dc / password dc, root in a temporary folder;</li>
 * <li>Flink: a MiniCluster whose REST endpoint (the target of RemoteStreamEnvironment and of FlinkApi's REST calls)
 * listens on standin.flink.port (8081), savepoints in a temporary folder.</li>
 * </ul>
 * The ports are system properties with those defaults. {@link #start()} does nothing when the stand-ins run
 * already, so tests call it once per JVM; {@link #stop()} stops them (also at JVM exit).
 */
public final class StandIns {

    private static final Logger log = LoggerFactory.getLogger(StandIns.class);

    public static final String HOST = "127.0.0.1";
    public static final String FTP_USER = "dc";
    public static final String FTP_PASSWORD = "dc";
    private static final int FLINK_SLOTS = 8;

    private static Path tempDir;
    private static MongoServer mongo;
    private static FtpServer ftp;
    private static MiniCluster flink;
    private static ConfigurableApplicationContext web;
    private static boolean hookAdded;

    private StandIns() {
    }

    public static void main(String[] args) throws Exception {
        start();
        // runs until the JVM is stopped (Ctrl-C); the shutdown hook stops the stand-ins
        new CountDownLatch(1).await();
    }

    public static synchronized void start() throws Exception {
        if (web != null) {
            return;
        }
        if (!hookAdded) {
            Runtime.getRuntime().addShutdownHook(new Thread(StandIns::stop, "standin-stop"));
            hookAdded = true;
        }
        try {
            // the web server first: Spring Boot sets up the logging that the others then use
            web = new SpringApplicationBuilder(StandInWebApp.class)
                    .properties("spring.config.name=standin")
                    .run();
            tempDir = Files.createTempDirectory("standin");
            startMongo(Integer.getInteger("standin.mongo.port", 27017));
            startFtp(Integer.getInteger("standin.ftp.port", 2121));
            startFlink(Integer.getInteger("standin.flink.port", 8081));
            log.info("Stand-ins started: web {}:{}, mongo {}, ftp {}:{} (root {}), flink REST {}",
                    HOST, web.getEnvironment().getProperty("local.server.port"), mongo.getLocalAddress(),
                    HOST, Integer.getInteger("standin.ftp.port", 2121), ftpRoot(), flink.getRestAddress().get());
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    public static synchronized void stop() {
        if (web != null) {
            web.close();
            web = null;
        }
        if (flink != null) {
            try {
                flink.close();
            } catch (Exception e) {
                log.warn("Stopping the Flink MiniCluster failed", e);
            }
            flink = null;
        }
        if (ftp != null) {
            ftp.stop();
            ftp = null;
        }
        if (mongo != null) {
            mongo.shutdownNow();
            mongo = null;
        }
        if (tempDir != null) {
            try (Stream<Path> paths = Files.walk(tempDir)) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (IOException e) {
                log.warn("Deleting {} failed", tempDir, e);
            }
            tempDir = null;
        }
    }

    /**
     * The Spring context of the stand-in web server (e.g. to reach a stand-in controller), null when stopped.
     */
    public static synchronized ConfigurableApplicationContext webContext() {
        return web;
    }

    /**
     * The folder the FTP user dc sees as its root, null when stopped.
     */
    public static synchronized Path ftpRoot() {
        return tempDir == null ? null : tempDir.resolve("ftp");
    }

    /**
     * The Flink MiniCluster, null when stopped.
     */
    public static synchronized MiniCluster flinkCluster() {
        return flink;
    }

    private static void startMongo(int port) {
        mongo = new MongoServer(new MemoryBackend());
        mongo.bind(HOST, port);
    }

    private static void startFtp(int port) throws Exception {
        Path root = Files.createDirectories(tempDir.resolve("ftp"));

        DataConnectionConfigurationFactory dataConnection = new DataConnectionConfigurationFactory();
        dataConnection.setPassiveAddress(HOST);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(port);
        listener.setDataConnectionConfiguration(dataConnection.createDataConnectionConfiguration());

        BaseUser user = new BaseUser();
        user.setName(FTP_USER);
        user.setPassword(FTP_PASSWORD);
        user.setHomeDirectory(root.toString());
        user.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0),
                new TransferRatePermission(0, 0)));
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(user);

        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        ftp = factory.createServer();
        ftp.start();
    }

    private static void startFlink(int port) throws Exception {
        Path savepoints = Files.createDirectories(tempDir.resolve("flink-savepoints"));
        Configuration conf = new Configuration();
        conf.set(RestOptions.ADDRESS, HOST);
        conf.set(RestOptions.BIND_ADDRESS, HOST);
        conf.set(RestOptions.PORT, port);
        // the default target of POST jobs/{id}/stop and POST jobs/{id}/savepoints
        conf.set(CheckpointingOptions.SAVEPOINT_DIRECTORY, savepoints.toUri().toString());
        // the results of those triggers are kept this long (default 5 min), and closing the cluster waits for
        // the ones nobody fetched: FlinkApi never fetches them
        conf.set(RestOptions.ASYNC_OPERATION_STORE_DURATION, Duration.ofSeconds(10));
        MiniClusterConfiguration config = new MiniClusterConfiguration.Builder()
                .setConfiguration(conf)
                .setCommonBindAddress(HOST)
                .setNumTaskManagers(1)
                .setNumSlotsPerTaskManager(FLINK_SLOTS)
                .build();
        flink = new MiniCluster(config);
        flink.start();
    }
}
