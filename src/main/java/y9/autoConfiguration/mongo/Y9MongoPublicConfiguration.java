/*
 * Sets up a Spring Data MongoDB client for the public database. It gives the base client
 * configuration the database name, the entity packages to map, the connection settings and a
 * custom read converter. It then exposes a MongoTemplate under the bean name that the enabled
 * repositories reference. Connection settings come either entirely from a URI or from separate
 * host, port and credential properties.
 */
package y9.autoConfiguration.mongo;

import com.mongodb.Block;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.connection.ClusterSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.risesoft.session.SessionEntityReadConverter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.config.AbstractMongoClientConfiguration;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.convert.MongoCustomConversions;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;
import org.springframework.util.StringUtils;

/**
 * Runs before Spring Boot's Mongo auto-configuration. It scans the repository package named by a
 * property, keeping only interfaces assignable to MongoRepository, and binds them to the
 * mongoTemplate4Public bean. Indexes are created for derived query methods.
 */
@Configuration
@AutoConfigureBefore({MongoAutoConfiguration.class})
@EnableConfigurationProperties({MongoProperties.class})
@EnableMongoRepositories(
    value = "${y9.feature.mongo.packagesToScanRepositoryPublic}",
    includeFilters =
        @ComponentScan.Filter(value = MongoRepository.class,
            type = FilterType.ASSIGNABLE_TYPE),
    mongoTemplateRef = "mongoTemplate4Public",
    createIndexesForQueryMethods = true)
public class Y9MongoPublicConfiguration extends AbstractMongoClientConfiguration {

    @Autowired
    private MongoProperties mongoProperties;

    @Autowired
    private Environment env;

    @Override
    protected String getDatabaseName() {
        // Delegates to MongoProperties, so the name follows the spring.data.mongodb settings.
        return mongoProperties.getMongoClientDatabase();
    }

    @Override
    protected Collection<String> getMappingBasePackages() {
        List<String> list = new ArrayList<>();

        String documentEntityPath = env.getProperty("y9.feature.mongo.packagesToScanEntityPublic");

        // A missing, empty or whitespace-only property falls back to the default entity package.
        if (!StringUtils.hasText(documentEntityPath)) {
            documentEntityPath = "net.risesoft.y9public.entity";
        }

        // The session package is always mapped as well, whatever entity package is configured.
        list.add(documentEntityPath);

        // session
        list.add("net.risesoft.session");

        return list;
    }

    @Override
    protected void configureClientSettings(MongoClientSettings.Builder builder) {
        final String appName = env.getProperty("spring.application.name", "appName");
        final String username = mongoProperties.getUsername();
        final char[] password = mongoProperties.getPassword();
        final String authenticationDatabase = mongoProperties.getAuthenticationDatabase();
        final String host = env.getProperty("spring.data.mongodb.host", "localhost");
        // Throws NumberFormatException if the port property is not an integer; when unset it uses
        // the Spring Boot default port.
        final int port = Integer.parseInt(
            env.getProperty("spring.data.mongodb.port", String.valueOf(MongoProperties.DEFAULT_PORT)));
        final String uri = mongoProperties.getUri();

        builder.applicationName(appName);
        // A URI with text wins: it supplies hosts and credentials, and the username, password,
        // authentication database, host and port read above are then ignored.
        if (StringUtils.hasText(uri)) {
            builder.applyConnectionString(new ConnectionString(uri));
        } else {
            builder.credential(MongoCredential.createCredential(username, authenticationDatabase, password));
            builder.applyToClusterSettings(new Block<ClusterSettings.Builder>() {

                @Override
                public void apply(ClusterSettings.Builder settings) {
                    // Points the cluster at exactly one server built from the host and port
                    // properties.
                    settings.hosts(Collections.singletonList(new ServerAddress(host, port)));
                }
            });
        }
    }

    @Override
    protected void configureConverters(MongoCustomConversions.MongoConverterConfigurationAdapter converterConfigurationAdapter) {
        // Lets stored session documents be read back through this converter when mapped.
        converterConfigurationAdapter.registerConverter(new SessionEntityReadConverter());
    }

    // The bean name must match mongoTemplateRef on the repository annotation. The injected
    // converter carries the custom conversions and mapping packages set above.
    @Bean(name = "mongoTemplate4Public")
    public MongoTemplate mongoTemplate(MongoDatabaseFactory databaseFactory, MappingMongoConverter converter) {
        return new MongoTemplate(databaseFactory, converter);
    }

}
