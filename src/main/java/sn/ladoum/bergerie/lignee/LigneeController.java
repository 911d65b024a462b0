/*
 * Exposes two GET endpoints under /lignee that return a sheep's genealogy tree as an
 * ArbreGenealogiqueDto. Each passes the path id and a depth, which defaults to 3 when omitted,
 * straight to the injected LigneeService.
 */
package sn.ladoum.bergerie.lignee;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * API d'arbre généalogique des moutons.
 */
@RestController
@RequestMapping("/lignee")
@RequiredArgsConstructor
public class LigneeController {

    private final LigneeService ligneeService;

    /** Arbre privé – contrôle d'accès côté service. */
    @GetMapping("/{moutonId}")
    public ArbreGenealogiqueDto arbre(@PathVariable Long moutonId,
                                      @RequestParam(defaultValue = "3") int profondeur) {
        // The depth reaches the service unchecked, so a zero, negative or very large value is left
        // for the service to handle.
        return ligneeService.arbre(moutonId, profondeur);
    }

    /**
     * Arbre public – sans contrôle d'accès.
     */
    @GetMapping("/{moutonId}/public")
    public ArbreGenealogiqueDto arbrePublic(@PathVariable Long moutonId,
                                            @RequestParam(defaultValue = "3") int profondeur) {
        return ligneeService.arbrePublic(moutonId, profondeur);
    }
}
