/*
 * Exposes birth records over REST under /naissances and hands each request straight to
 * NaissanceService. Reads carry no method-level role check, writes need ADMIN or ELEVEUR, and
 * deletion needs ADMIN. There are two creation routes. One stores a plain NaissanceDto. The other,
 * /complete, takes a NaissanceCompleteDto and answers with a NaissanceResultatDto.
 */
package sn.ladoum.bergerie.controller;

import jakarta.validation.Valid;

import java.util.List;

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

import sn.ladoum.bergerie.dto.NaissanceCompleteDto;
import sn.ladoum.bergerie.dto.NaissanceDto;
import sn.ladoum.bergerie.dto.NaissanceResultatDto;
import sn.ladoum.bergerie.service.NaissanceService;

@RestController
@RequestMapping("/naissances")
@RequiredArgsConstructor
public class NaissanceController {

    /**
     * Filled through the constructor Lombok generates for final fields, so the controller holds no
     * other state.
     */
    private final NaissanceService naissanceService;

    @GetMapping
    public List<NaissanceDto> getAll() {
        return naissanceService.findAll();
    }

    @GetMapping("/{id}")
    public NaissanceDto getById(@PathVariable Long id) {
        return naissanceService.findById(id);
    }

    @PostMapping
    @PreAuthorize("hasAnyRole('ADMIN','ELEVEUR')")
    @ResponseStatus(HttpStatus.CREATED)
    public NaissanceDto create(@Valid @RequestBody NaissanceDto dto) {
        return naissanceService.create(dto);
    }

    @PostMapping("/complete")
    @PreAuthorize("hasAnyRole('ADMIN','ELEVEUR')")
    @ResponseStatus(HttpStatus.CREATED)
    public NaissanceResultatDto enregistrerNaissanceComplete(@Valid @RequestBody NaissanceCompleteDto dto) {
        return naissanceService.enregistrerNaissanceComplete(dto);
    }

    @PutMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN','ELEVEUR')")
    public NaissanceDto update(@PathVariable Long id, @Valid @RequestBody NaissanceDto dto) {
        return naissanceService.update(id, dto);
    }

    @DeleteMapping("/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Void> delete(@PathVariable Long id) {
        naissanceService.delete(id);
        // Answers 204 with an empty body once the service returns without throwing.
        return ResponseEntity.noContent().build();
    }
}
