/*
 * Saves uploaded files under a root directory fixed at construction, inside a per-call subfolder,
 * with a random UUID name that keeps the original extension in lowercase. The returned URL is the
 * public base prefix followed by folder and name, and delete reverses that mapping to a path under
 * the root. Root location and URL prefix must therefore stay in step, or stored URLs stop
 * resolving to files.
 */
package sn.ladoum.bergerie.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Stockage des fichiers envoyés (logos, photos) sur disque :
 * {app.storage.location}/{dossier}/{fichier}, servi sous {app.storage.public-base-url}/{dossier}/{fichier}.
 */
@Service
public class FileStorageService {

    private final Path root;
    private final String publicBaseUrl;

    public FileStorageService(@Value("${app.storage.location}") String location,
                              @Value("${app.storage.public-base-url}") String publicBaseUrl) {
        // Made absolute and normalized once, so the startsWith check in delete compares paths of
        // the same form.
        this.root = Paths.get(location).toAbsolutePath().normalize();
        this.publicBaseUrl = publicBaseUrl;
    }

    public Path getRoot() {
        return root;
    }

    /** Enregistre le fichier sous un nom unique et renvoie son URL publique. */
    public String store(MultipartFile file, String folder) {
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("Le fichier est vide.");
        }
        String extension = StringUtils.getFilenameExtension(file.getOriginalFilename());
        // E.g. "Photo.JPG" gives a random UUID followed by ".jpg"; a name with no extension gets
        // just the UUID, and the random name keeps uploads from overwriting one another.
        String nom = UUID.randomUUID() + (extension != null ? "." + extension.toLowerCase() : "");
        try (InputStream in = file.getInputStream()) {
            // Creates the folder on first use, including missing parents; folder is resolved
            // against root as given.
            Path dossier = Files.createDirectories(root.resolve(folder));
            Files.copy(in, dossier.resolve(nom), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Impossible d'enregistrer le fichier", e);
        }
        // E.g. base "/uploads" and folder "logos" give "/uploads/logos/" followed by the generated
        // name.
        return publicBaseUrl + "/" + folder + "/" + nom;
    }

    /** Supprime le fichier désigné par son URL publique (ignore les URL étrangères au stockage). */
    public void delete(String url) {
        if (url == null || !url.startsWith(publicBaseUrl + "/")) return;
        // Strips the base and its slash, e.g. "/uploads/logos/a.png" becomes "logos/a.png" under
        // root; normalize collapses any ".." segments before the check below.
        Path fichier = root.resolve(url.substring(publicBaseUrl.length() + 1)).normalize();
        // A path that normalizes to outside root, such as one climbing with "../", is left
        // untouched.
        if (!fichier.startsWith(root)) return;
        try {
            // A file already gone is not treated as an error.
            Files.deleteIfExists(fichier);
        } catch (IOException e) {
            throw new UncheckedIOException("Impossible de supprimer le fichier", e);
        }
    }
}
