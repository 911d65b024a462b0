/*
 * Carries five unvalidated string fields of contact data; Lombok generates accessors, equals,
 * hashCode, toString, both constructors and a builder.
 */
package sn.ladoum.bergerie.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AdminContactDto {
    private String nom;
    private String email;
    private String telephone;
    private String adresse;
    private String nomBergerie;
}
