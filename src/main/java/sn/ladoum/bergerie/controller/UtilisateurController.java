/*
 * Serves user accounts under /utilisateurs in two groups. Self-service routes are keyed by the
 * authenticated name, which the service resolves as an email. Admin routes are keyed by a path id.
 * The /me routes read, update and upload a logo for the caller with no role check here, and
 * /eleveurs returns the service's eleveur list to any caller that reaches it. Every id-based route
 * requires ADMIN. Blocking and deleting also look up the caller first, so an admin cannot act on
 * their own account.
 */
package sn.ladoum.bergerie.controller;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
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

import sn.ladoum.bergerie.dto.ProfilUpdateDto;
import sn.ladoum.bergerie.dto.UtilisateurDto;
import sn.ladoum.bergerie.service.UtilisateurService;

@RestController
@RequestMapping("/utilisateurs")
@RequiredArgsConstructor
public class UtilisateurController {

    private final UtilisateurService utilisateurService;

    /**
     * Spring prefers the literal /me pattern over /{id}, so this handler, not the admin getById,
     * receives GET /me.
     */
    @GetMapping("/me")
    public UtilisateurDto me(Authentication auth) {
        return utilisateurService.findByEmail(auth.getName());
    }

    @PostMapping(value = "/me/logo", consumes = "multipart/form-data")
    public UtilisateurDto uploadMyLogo(Authentication auth, @RequestParam("file") MultipartFile file) {
        return utilisateurService.uploadLogoByEmail(auth.getName(), file);
    }

    @PutMapping("/me")
    public UtilisateurDto updateMe(Authentication auth, @Valid @RequestBody ProfilUpdateDto dto) {
        return utilisateurService.updateMe(auth.getName(), dto);
    }

    @GetMapping("/eleveurs")
    public List<UtilisateurDto> eleveurs() {
        // Takes no caller identity and has no role check, so the result does not depend on who
        // asks.
        return utilisateurService.findEleveurs();
    }

    // ----- Routes ADMIN -----

    @GetMapping
    @PreAuthorize("hasRole('ADMIN')")
    public List<UtilisateurDto> getAll() {
        return utilisateurService.findAll();
    }

    @GetMapping("/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public UtilisateurDto getById(@PathVariable Long id) {
        return utilisateurService.findById(id);
    }

    @PostMapping
    @PreAuthorize("hasRole('ADMIN')")
    @ResponseStatus(HttpStatus.CREATED)
    public UtilisateurDto create(@Valid @RequestBody UtilisateurDto dto) {
        return utilisateurService.create(dto);
    }

    @PutMapping("/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public UtilisateurDto update(@PathVariable Long id, @Valid @RequestBody UtilisateurDto dto) {
        return utilisateurService.update(id, dto);
    }

    @PostMapping(value = "/{id}/logo", consumes = "multipart/form-data")
    @PreAuthorize("hasRole('ADMIN')")
    public UtilisateurDto uploadLogo(@PathVariable Long id, @RequestParam("file") MultipartFile file) {
        return utilisateurService.uploadLogo(id, file);
    }

    @PostMapping("/{id}/bloquer")
    @PreAuthorize("hasRole('ADMIN')")
    public UtilisateurDto bloquer(@PathVariable Long id, Authentication auth) {
        // Resolves the caller's own id so it can be compared with the target. An admin with id 7
        // posting to /utilisateurs/7/bloquer is rejected, while /utilisateurs/8/bloquer goes on to
        // the service.
        UtilisateurDto me = utilisateurService.findByEmail(auth.getName());
        // If the caller's DTO has no id, the guard is skipped and the block goes through.
        if (me.getId() != null && me.getId().equals(id)) {
            throw new IllegalArgumentException("Vous ne pouvez pas bloquer votre propre compte.");
        }
        return utilisateurService.bloquer(id);
    }

    @PostMapping("/{id}/debloquer")
    @PreAuthorize("hasRole('ADMIN')")
    public UtilisateurDto debloquer(@PathVariable Long id) {
        // Takes no Authentication, so unblocking performs no self-check.
        return utilisateurService.debloquer(id);
    }

    @DeleteMapping("/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Void> delete(@PathVariable Long id, Authentication auth) {
        // Applies the same self-guard as bloquer, and the comparison happens before anything is
        // deleted.
        UtilisateurDto me = utilisateurService.findByEmail(auth.getName());
        if (me.getId() != null && me.getId().equals(id)) {
            throw new IllegalArgumentException("Vous ne pouvez pas supprimer votre propre compte.");
        }
        utilisateurService.delete(id);
        // Answers 204 with no body after the service returns.
        return ResponseEntity.noContent().build();
    }
}
