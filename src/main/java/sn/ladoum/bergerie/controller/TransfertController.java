/*
 * Routes transfers under /transferts to TransfertService. The listing routes (all, incoming,
 * outgoing and one mouton's history) carry no role check here. A transfer is started by a POST
 * with a validated TransfertDto. It is then moved on by id through accept, refuse or cancel
 * actions, each a POST limited to ADMIN or ELEVEUR. No caller identity is passed to the service,
 * so deciding which user a list or action applies to is left to the service.
 */
package sn.ladoum.bergerie.controller;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import sn.ladoum.bergerie.dto.TransfertDto;
import sn.ladoum.bergerie.service.TransfertService;

@RestController
@RequestMapping("/transferts")
@RequiredArgsConstructor
public class TransfertController {

    private final TransfertService transfertService;

    @GetMapping
    public List<TransfertDto> getAll() {
        // Takes no parameter, so the service decides from its own context whose transfers are
        // listed.
        return transfertService.mesTransferts();
    }

    @GetMapping("/entrants")
    public List<TransfertDto> entrants() {
        return transfertService.entrants();
    }

    @GetMapping("/sortants")
    public List<TransfertDto> sortants() {
        return transfertService.sortants();
    }

    @GetMapping("/historique/{moutonId}")
    public List<TransfertDto> historique(@PathVariable Long moutonId) {
        // Serves the plain history for one moutonId. The /public variant below sits on its own
        // sub-path and calls a different service method.
        return transfertService.historiqueDuMouton(moutonId);
    }

    @GetMapping("/historique/{moutonId}/public")
    public List<TransfertDto> historiquePublic(@PathVariable Long moutonId) {
        return transfertService.historiquePublic(moutonId);
    }

    @PostMapping
    @PreAuthorize("hasAnyRole('ADMIN','ELEVEUR')")
    @ResponseStatus(HttpStatus.CREATED)
    public TransfertDto initier(@Valid @RequestBody TransfertDto dto) {
        // A 201 answer follows a successful start. Accepting, refusing and cancelling then address
        // this transfer by its id.
        return transfertService.initier(dto);
    }

    @PostMapping("/{id}/accepter")
    @PreAuthorize("hasAnyRole('ADMIN','ELEVEUR')")
    public TransfertDto accepter(@PathVariable Long id) {
        return transfertService.accepter(id);
    }

    @PostMapping("/{id}/refuser")
    @PreAuthorize("hasAnyRole('ADMIN','ELEVEUR')")
    public TransfertDto refuser(@PathVariable Long id, @RequestBody(required = false) Map<String, String> body) {
        // The body is optional. A missing body and a body without a "motif" key both pass null to
        // the service, while {"motif":"prix"} passes "prix".
        String motif = body != null ? body.get("motif") : null;
        return transfertService.refuser(id, motif);
    }

    @PostMapping("/{id}/annuler")
    @PreAuthorize("hasAnyRole('ADMIN','ELEVEUR')")
    public TransfertDto annuler(@PathVariable Long id) {
        // Cancelling takes no reason, unlike refusing, and only the id reaches the service.
        return transfertService.annuler(id);
    }
}
