package standin;

import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.web.embedded.EmbeddedWebServerFactoryCustomizerAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.HttpEncodingAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.MultipartAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration;

/**
 * Stand-in web server for the other services of the platform (mispt-core, gispt-dc-apply, mispt-dc-interface,
 * mispt-dc-standard, gispt-dc-indicator, mispt-officeonline, mispt-report): one Spring Boot application,
 * started by {@link StandIns}, whose @RestControllers under standin/** answer the paths the Feign clients name.
 * It scans only the package standin and reads standin.yml, never the service's application.yml. Automatic
 * configuration is switched off in standin.yml (spring.boot.enableautoconfiguration: false), so that the
 * DataSource, MyBatis, Mongo, Rabbit, Redis, Feign and Spring Cloud beans of the class path stay out: only the
 * web (MVC, Jackson, Tomcat) configurations listed here are imported.
 */
@SpringBootApplication(scanBasePackages = "standin")
@ImportAutoConfiguration({
        PropertyPlaceholderAutoConfiguration.class,
        JacksonAutoConfiguration.class,
        HttpMessageConvertersAutoConfiguration.class,
        ServletWebServerFactoryAutoConfiguration.class,
        EmbeddedWebServerFactoryCustomizerAutoConfiguration.class,
        DispatcherServletAutoConfiguration.class,
        WebMvcAutoConfiguration.class,
        HttpEncodingAutoConfiguration.class,
        MultipartAutoConfiguration.class,
        ErrorMvcAutoConfiguration.class
})
public class StandInWebApp {
}
