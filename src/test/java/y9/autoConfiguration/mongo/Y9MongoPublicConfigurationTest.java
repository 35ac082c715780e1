/*
 * Checks the public MongoDB setup built for ExampleApplication's context. Against an in-memory
 * mongo-java-server, it saves and queries Words and reads raw session documents through the custom
 * converter, and it expects exactly one MongoTemplate. The other tests start lazy contexts with
 * repository scanning off and take Y9MongoPublicConfiguration from them. They then inspect the
 * client settings and entity packages that it derives from properties.
 */
package y9.autoConfiguration.mongo;

import static org.junit.jupiter.api.Assertions.*;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.List;

import net.risesoft.session.SessionEntity;
import net.risesoft.y9public.ExampleApplication;
import net.risesoft.y9public.entity.Word;
import net.risesoft.y9public.repository.WordRepository;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(classes = ExampleApplication.class)
class Y9MongoPublicConfigurationTest {

    /**
     * Started once when the class loads and bound locally; its connection string feeds the URI
     * property below.
     */
    static final String SERVER = new MongoServer(new MemoryBackend()).bindAndGetConnectionString();

    @Autowired
    WordRepository repository;

    @Autowired
    MongoTemplate mongoTemplate4Public;

    @Autowired
    List<MongoTemplate> templates;

    @DynamicPropertySource
    static void mongo(DynamicPropertyRegistry registry) {
        // Supplied lazily, so the URI with database publicdb is in place before the shared test
        // context starts; connectsByUri checks that name.
        registry.add("spring.data.mongodb.uri", () -> SERVER + "/publicdb");
    }

    @Test
    void connectsByUri() {
        repository.save(new Word(null, "alpha"));
        assertEquals("alpha", repository.findByText("alpha").get(0).text());
        assertEquals("publicdb", mongoTemplate4Public.getDb().getName());
        // Only one MongoTemplate bean may exist, and it must be the one injected as
        // mongoTemplate4Public.
        assertEquals(List.of(mongoTemplate4Public), templates);
        // Passes only if the Word collection has an index over exactly the text field.
        assertTrue(mongoTemplate4Public.indexOps(Word.class).getIndexInfo().stream()
            .anyMatch(index -> index.isIndexForFields(List.of("text"))));
    }

    @Test
    void readsSessions() {
        ObjectId id = new ObjectId();
        // Written raw into sessionEntity, the default collection name for SessionEntity, with an
        // ObjectId _id, so the mapper alone could not fill a String id.
        mongoTemplate4Public.getCollection("sessionEntity").insertOne(new Document("_id", id).append("userId", "u1"));
        SessionEntity session = mongoTemplate4Public.findAll(SessionEntity.class).get(0);
        // The ObjectId comes back as its hex string, which is what String.valueOf gives for it.
        assertEquals(id.toHexString(), session.getId());
        assertEquals("u1", session.getUserId());
        // Confirms the converter is registered in the template's conversions for Document to
        // SessionEntity.
        assertTrue(mongoTemplate4Public.getConverter().getCustomConversions()
            .hasCustomReadTarget(Document.class, SessionEntity.class));
    }

    // Lazy and without repositories, so that nothing connects: these check the settings, not a login.
    private Y9MongoPublicConfiguration configuration(String... properties) {
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
            .lazyInitialization(true).properties(properties)
            .run("--y9.feature.mongo.packagesToScanRepositoryPublic=none")) {
            return context.getBean(Y9MongoPublicConfiguration.class);
        }
    }

    private MongoClientSettings settings(String... properties) {
        MongoClientSettings.Builder builder = MongoClientSettings.builder();
        configuration(properties).configureClientSettings(builder);
        return builder.build();
    }

    @Test
    void connectsByHostPortAndCredentials() {
        // Separate properties combine: host db1 and port 27018 form one server address, username,
        // password and authentication database make one credential with source admin, and the
        // application name passes to the driver.
        MongoClientSettings settings = settings("spring.data.mongodb.host=db1", "spring.data.mongodb.port=27018",
            "spring.data.mongodb.username=u", "spring.data.mongodb.password=p",
            "spring.data.mongodb.authentication-database=admin", "spring.application.name=app");
        MongoCredential credential = settings.getCredential();
        assertEquals("u", credential.getUserName());
        assertEquals("admin", credential.getSource());
        assertArrayEquals("p".toCharArray(), credential.getPassword());
        assertEquals(List.of(new ServerAddress("db1", 27018)), settings.getClusterSettings().getHosts());
        assertEquals("app", settings.getApplicationName());

        settings = settings("spring.data.mongodb.host=db1", "spring.data.mongodb.username=u",
            "spring.data.mongodb.uri=mongodb://db2:27019/x");
        assertEquals(List.of(new ServerAddress("db2", 27019)), settings.getClusterSettings().getHosts());
        assertNull(settings.getCredential());

        // Full startup with a non-numeric port fails, and the root cause under the wrapping
        // exceptions is the NumberFormatException from parsing abc.
        Exception failure = assertThrows(Exception.class,
            () -> SpringApplication.run(ExampleApplication.class, "--spring.data.mongodb.port=abc"));
        assertInstanceOf(NumberFormatException.class, NestedExceptionUtils.getRootCause(failure));
    }

    @Test
    void scansEntityPackages() {
        // By default the packages are net.risesoft.y9public.entity and net.risesoft.session; a
        // configured package replaces the first, and the session package is still appended.
        assertEquals(List.of("net.risesoft.y9public.entity", "net.risesoft.session"),
            configuration().getMappingBasePackages());
        assertEquals(List.of("com.example", "net.risesoft.session"),
            configuration("y9.feature.mongo.packagesToScanEntityPublic=com.example").getMappingBasePackages());
    }

}
