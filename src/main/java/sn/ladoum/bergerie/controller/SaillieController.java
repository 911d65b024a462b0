/*
 * Exposes the mating (saillie) REST API under /saillies, delegating each call to SaillieService.
 * Besides create, read, update and delete, it lets a record be marked as failed with an optional
 * reason or confirmed with an optional date. It also reports the reproductive state of a given
 * sheep. Every mutating endpoint, delete included, accepts either ADMIN or ELEVEUR, and the read
 * endpoints carry no method-level role check.
 */
package sn.ladoum.bergerie.controller;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import sn.ladoum.bergerie.dto.EtatReproducteurDto;
import sn.ladoum.bergerie.dto.SaillieDto;
import sn.ladoum.bergerie.service.SaillieService;

@RestController
@RequestMapping("/saillies")
@RequiredArgsConstructor
public class SaillieController {

    private final SaillieService saillieService;

    @GetMapping
    public List<SaillieDto> getAll() {
        return saillieService.findAll();
    }

    @GetMapping("/{id}")
    public SaillieDto getById(@PathVariable Long id) {
        return saillieService.findById(id);
    }

    @PostMapping
    @PreAuthorize("hasAnyRole('ADMIN','ELEVEUR')")
    @ResponseStatus(HttpStatus.CREATED)
    public SaillieDto create(@Valid @RequestBody SaillieDto dto) {
        return saillieService.create(dto);
    }

    /**
     * The optional body is bound as a raw String, so the request text is passed through as-is. If
     * the body is JSON, its quotes are part of that text, and an absent body gives the service
     * null.
     */
    @PostMapping("/{id}/echec")
    @PreAuthorize("hasAnyRole('ADMIN','ELEVEUR')")
    public SaillieDto marquerEchec(@PathVariable Long id, @RequestBody(required = false) String raison) {
        return saillieService.marquerEchec(id, raison);
    }

    @PostMapping("/{id}/confirmer")
    @PreAuthorize("hasAnyRole('ADMIN','ELEVEUR')")
    public SaillieDto confirmer(@PathVariable Long id, @RequestBody(required = false) Map<String, String> body) {
        // The date stays null when there is no body or no "dateConfirmation" key, and the service
        // receives that null. LocalDate.parse accepts only ISO year-month-day text, and malformed
        // input throws DateTimeParseException before the service is called.
        LocalDate date = null;
        if (body != null && body.get("dateConfirmation") != null) {
            date = LocalDate.parse(body.get("dateConfirmation"));
        }
        return saillieService.confirmer(id, date);
    }

    @PutMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN','ELEVEUR')")
    public SaillieDto update(@PathVariable Long id, @Valid @RequestBody SaillieDto dto) {
        return saillieService.update(id, dto);
    }

    /**
     * Unlike sheep deletion, removing a mating record is also open to ELEVEUR, and a success
     * returns 204 with no body.
     */
    @DeleteMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN','ELEVEUR')")
    public ResponseEntity<Void> delete(@PathVariable Long id) {
        saillieService.delete(id);
        return ResponseEntity.noContent().build();
    }

    /**
     * The path id identifies a sheep, not a mating record.
     */
    @GetMapping("/etat-reproducteur/{moutonId}")
    public EtatReproducteurDto etatReproducteur(@PathVariable Long moutonId) {
        return saillieService.etatReproducteur(moutonId);
    }
}
