/*
 * Points the configured public URL path at the storage root directory on disk, so Spring MVC
 * serves stored files directly.
 */
package sn.ladoum.bergerie.storage;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Sert les fichiers stockés (logos...) via HTTP :
 * {public-base-url}/{sous-dossier}/{fichier} -> racine du stockage/{sous-dossier}/{fichier}.
 */
@Configuration
@RequiredArgsConstructor
public class StorageWebConfig implements WebMvcConfigurer {

    private final FileStorageService fileStorageService;

    @Value("${app.storage.public-base-url}")
    private String publicBaseUrl;

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        registry.addResourceHandler(publicBaseUrl + "/**")
                .addResourceLocations("file:" + fileStorageService.getRoot().toString() + "/");
    }
}
