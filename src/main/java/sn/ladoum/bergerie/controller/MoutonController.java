/*
 * Exposes the sheep (mouton) REST API under /moutons, with every endpoint handing straight to
 * MoutonService for records, photo upload, filtering by sex or status, breeder lists and direct
 * descendants. Two endpoints build binary responses: a PNG QR code that points to the sheep's
 * public page on the frontend, and a downloadable PDF birth extract. Create, update and photo
 * upload require the ADMIN or ELEVEUR role, and delete requires ADMIN. The read endpoints carry no
 * method-level role check. The only state is the injected services and the configured frontend
 * base URL, so calls need no particular order.
 */
package sn.ladoum.bergerie.controller;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import sn.ladoum.bergerie.dto.MoutonDto;
import sn.ladoum.bergerie.entity.enums.Sexe;
import sn.ladoum.bergerie.entity.enums.StatutMouton;
import sn.ladoum.bergerie.pdf.ExtraitNaissanceService;
import sn.ladoum.bergerie.qr.QrCodeService;
import sn.ladoum.bergerie.service.MoutonService;

@RestController
@RequestMapping("/moutons")
@RequiredArgsConstructor
public class MoutonController {

    private final MoutonService moutonService;

    private final QrCodeService qrCodeService;

    private final ExtraitNaissanceService extraitNaissanceService;

    /**
     * Upper bound for the QR image size. A request with size=5000 is reduced to 2048 by Math.min,
     * while smaller values, including the default 320, pass through unchanged.
     */
    private static final int MAX_QR_SIZE = 2048;

    /**
     * Filled from the app.frontend.base-url property and prefixed directly to "/moutons/...". A
     * base URL that ends with a slash would therefore produce a double slash in the QR link.
     */
    @Value("${app.frontend.base-url}")
    private String frontendBaseUrl;

    @GetMapping
    public List<MoutonDto> getAll() {
        return moutonService.findAll();
    }

    @GetMapping("/{id}")
    public MoutonDto getById(@PathVariable Long id) {
        return moutonService.findById(id);
    }

    @PostMapping
    @PreAuthorize("hasAnyRole('ADMIN','ELEVEUR')")
    @ResponseStatus(HttpStatus.CREATED)
    public MoutonDto create(@Valid @RequestBody MoutonDto dto) {
        return moutonService.create(dto);
    }

    @PutMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN','ELEVEUR')")
    public MoutonDto update(@PathVariable Long id, @Valid @RequestBody MoutonDto dto) {
        return moutonService.update(id, dto);
    }

    /**
     * The upload must be a multipart/form-data request whose file part is named "file". The
     * service returns the updated sheep DTO.
     */
    @PostMapping(value = "/{id}/photo", consumes = "multipart/form-data")
    @PreAuthorize("hasAnyRole('ADMIN','ELEVEUR')")
    public MoutonDto uploadPhoto(@PathVariable Long id, @RequestParam("file") MultipartFile file) {
        return moutonService.uploadPhoto(id, file);
    }

    /**
     * Answers 204 No Content with an empty body. Deletion is limited to ADMIN, unlike create and
     * update.
     */
    @DeleteMapping("/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Void> delete(@PathVariable Long id) {
        moutonService.delete(id);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/search")
    public List<MoutonDto> search(@RequestParam String nom) {
        return moutonService.searchByNom(nom);
    }

    /**
     * Spring converts the path segment to the Sexe enum before the method runs. A value that
     * matches no constant fails binding, so the service is never called.
     */
    @GetMapping("/sexe/{sexe}")
    public List<MoutonDto> bySexe(@PathVariable Sexe sexe) {
        return moutonService.findBySexe(sexe);
    }

    @GetMapping("/statut/{statut}")
    public List<MoutonDto> byStatut(@PathVariable StatutMouton statut) {
        return moutonService.findByStatut(statut);
    }

    @GetMapping("/reproducteurs/males")
    public List<MoutonDto> reproducteursMales() {
        return moutonService.listReproducteursMales();
    }

    @GetMapping("/reproductrices/femelles")
    public List<MoutonDto> reproductricesFemelles() {
        return moutonService.listReproductricesFemelles();
    }

    @GetMapping("/{id}/public-info")
    public MoutonDto publicInfo(@PathVariable Long id) {
        return moutonService.findPublicInfo(id);
    }

    @GetMapping("/{id}/descendance")
    public List<MoutonDto> descendance(@PathVariable Long id) {
        return moutonService.descendanceDirecte(id);
    }

    /**
     * Uses the same public lookup as /{id}/public-info, so the QR code is only produced for a
     * sheep that lookup returns. With id 42 the encoded text is frontendBaseUrl +
     * "/moutons/42/public", a frontend page rather than this API.
     */
    @GetMapping(value = "/{id}/qrcode", produces = MediaType.IMAGE_PNG_VALUE)
    public ResponseEntity<byte[]> qrCode(
            @PathVariable Long id,
            @RequestParam(defaultValue = "320") int size) {
        MoutonDto m = moutonService.findPublicInfo(id);
        String url = frontendBaseUrl + "/moutons/" + m.getId() + "/public";
        byte[] png = qrCodeService.generatePng(url, Math.min(size, MAX_QR_SIZE));
        // An inline disposition lets a browser show the PNG directly, with a filename such as
        // qrcode-mouton-42.png if it is saved.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        "inline; filename=\"qrcode-mouton-" + m.getId() + ".png\"")
                .contentType(MediaType.IMAGE_PNG)
                .body(png);
    }

    /** Extrait de naissance PDF (propriétaire ou admin : contrôle d'accès côté service). */
    @GetMapping("/{id}/extrait-naissance")
    @PreAuthorize("hasAnyRole('ADMIN','ELEVEUR')")
    public ResponseEntity<byte[]> extraitNaissance(@PathVariable Long id) {
        // The PDF is generated first, and nomFichier(id) is then called separately to build the
        // download filename. An "attachment" disposition makes browsers save the file instead of
        // displaying it.
        byte[] pdf = extraitNaissanceService.genererExtrait(id);
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        "attachment; filename=\"" + extraitNaissanceService.nomFichier(id) + "\"")
                .contentType(MediaType.APPLICATION_PDF)
                .body(pdf);
    }
}
