/*
 * Starts the Spring Boot application, whose component scanning covers this package and the auth
 * and config subpackages.
 */
package sn.ladoum.bergerie;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class BergerieApplication {

    public static void main(String[] args) {
        SpringApplication.run(BergerieApplication.class, args);
    }
}
