/*
 * Builds the PDF birth certificate of one sheep as a byte array, and the file name it is
 * downloaded under. genererExtrait loads the Mouton and runs the access check. It then picks the
 * breeder: the sheep's own, or else the logged-in user. Each section is built as a table and added
 * top to bottom to an A4 Document writing into memory. A page-event helper draws a gold frame and
 * a footer as each page ends. Images come from the classpath for the platform logo, or from the
 * storage directory by mapping a public URL back to a file; each missing image falls back to text.
 */
package sn.ladoum.bergerie.pdf;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import sn.ladoum.bergerie.entity.Mouton;
import sn.ladoum.bergerie.entity.Utilisateur;
import sn.ladoum.bergerie.exception.ResourceNotFoundException;
import sn.ladoum.bergerie.repository.MoutonRepository;
import sn.ladoum.bergerie.repository.UtilisateurRepository;
import sn.ladoum.bergerie.service.MoutonService;

@Slf4j
@Service
@RequiredArgsConstructor
public class ExtraitNaissanceService {

    /**
     * The long format gives an unpadded day, the full French month name and a four-digit year, and
     * is used in the body; the short numeric format appears only in the page footer.
     */
    private static final DateTimeFormatter DATE_FMT   = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH);
    private static final DateTimeFormatter DATE_COURT = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private static final Color VERT        = new Color(45, 82, 52);    // #2d5234
    private static final Color VERT_CLAIR  = new Color(241, 247, 242); // #f1f7f2
    private static final Color OR          = new Color(198, 144, 32);  // #c69020
    private static final Color OR_CLAIR    = new Color(252, 249, 237);
    private static final Color BEIGE       = new Color(250, 247, 240); // #faf7f0
    private static final Color TEXTE       = new Color(30, 35, 31);    // #1e231f
    private static final Color GRIS        = new Color(120, 120, 120); // #787878
    private static final Color GRIS_CLAIR  = new Color(220, 220, 220);

    /**
     * Only the two public methods touch the repositories and MoutonService; every section builder
     * works from the already loaded entities.
     */
    private final MoutonRepository moutonRepository;
    private final UtilisateurRepository utilisateurRepository;
    private final MoutonService moutonService;

    /**
     * Storage root and public base URL are used together in resolveImagePath to turn an image URL
     * back into a file on disk.
     */
    @Value("${app.storage.location}")
    private String storageLocation;

    @Value("${app.storage.public-base-url}")
    private String publicBaseUrl;

    /** Renvoie l'utilisateur actuellement authentifié, ou null si non trouvé. */
    private Utilisateur currentUser() {
        // Returns null when there is no authentication, when it is not authenticated, when the
        // principal name is Spring Security's anonymous user, or when no account has that email.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null || !auth.isAuthenticated()) return null;
        String email = auth.getName();
        if (email == null || "anonymousUser".equals(email)) return null;
        return utilisateurRepository.findByEmail(email).orElse(null);
    }

    /**
     * Lookup and access check run before the try block, so a ResourceNotFoundException or whatever
     * checkAccess throws reaches the caller unwrapped.
     */
    @Transactional(readOnly = true)
    public byte[] genererExtrait(Long moutonId) {
        Mouton mouton = moutonRepository.findById(moutonId)
                .orElseThrow(() -> ResourceNotFoundException.of("Mouton", moutonId));
        // Runs before any field is read or rendered, so a refused caller gets nothing built.
        moutonService.checkAccess(mouton);

        Utilisateur eleveur = mouton.getEleveur();
        // A sheep without a breeder gets the requesting user in the banner and owner sections, so
        // the owner section shows "no breeder" only when there is no such user either.
        if (eleveur == null) eleveur = currentUser();
        // These reads have no use for their results; they touch the breeder and parents while the
        // read-only transaction is still open, so any lazily loaded association is filled before
        // the section builders read it.
        if (eleveur != null) eleveur.getNom();
        if (mouton.getPere() != null) mouton.getPere().getNom();
        if (mouton.getMere() != null) mouton.getMere().getNom();

        // Resolved once and shared by the banner, the closing mention and the page footer, so all
        // three always show the same name.
        String nomBergerie = resoudreNomBergerie(eleveur);

        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // A4 portrait, marges généreuses
            Document doc = new Document(PageSize.A4, 36f, 36f, 36f, 50f);
            // The writer must be bound to the document and given the page event before open(); the
            // frame and footer are then drawn on every page, the first included.
            PdfWriter writer = PdfWriter.getInstance(doc, out);
            writer.setPageEvent(new CadrePageEvent(nomBergerie));
            doc.open();

            // The order of these calls is the vertical order on the page; spacer paragraphs
            // separate the blocks.
            doc.add(bandeauLadoumTrack());
            doc.add(banniere(eleveur, nomBergerie));
            doc.add(espaceVertical(12));
            doc.add(titre());
            doc.add(espaceVertical(10));
            doc.add(identiteBadges(mouton));
            doc.add(espaceVertical(12));
            doc.add(photoEtCaracteristiques(mouton));
            doc.add(espaceVertical(12));
            doc.add(lignee(mouton));
            doc.add(espaceVertical(12));
            doc.add(proprietaire(eleveur));
            doc.add(espaceVertical(16));
            doc.add(signatureEtDate(nomBergerie));

            // close() ends the last page, which fires onEndPage once more, and flushes everything
            // into the stream; reading the bytes before it would give a truncated file.
            doc.close();
            return out.toByteArray();
        } catch (Exception e) {
            // Any rendering failure is logged with the sheep id and rethrown as
            // IllegalStateException carrying the cause.
            log.error("Erreur génération PDF pour mouton #{}", moutonId, e);
            throw new IllegalStateException("Erreur génération PDF: " + e.getMessage(), e);
        }
    }

    /**
     * A null breeder, a null name or a name of only spaces all give "Bergerie"; otherwise the
     * stored name is used unchanged.
     */
    private String resoudreNomBergerie(Utilisateur e) {
        if (e != null && e.getNomBergerie() != null && !e.getNomBergerie().isBlank()) {
            return e.getNomBergerie();
        }
        return "Bergerie";
    }

    @Transactional(readOnly = true)
    public String nomFichier(Long moutonId) {
        // Repeats the lookup and access check on its own, so the file name is not exposed for a
        // sheep the caller cannot open.
        Mouton m = moutonRepository.findById(moutonId)
                .orElseThrow(() -> ResourceNotFoundException.of("Mouton", moutonId));
        moutonService.checkAccess(m);
        // Each run of whitespace becomes one hyphen: a sheep named "Grand  Bleu" with id 12 gives
        // extrait-naissance-Grand-Bleu-12.pdf.
        return "extrait-naissance-" + m.getNom().replaceAll("\\s+", "-") + "-" + m.getId() + ".pdf";
    }

    // ------------------------------------------------------------------
    // Sections du document
    // ------------------------------------------------------------------

    /** Bandeau Ladoum Track SN en tête du document. */
    private PdfPTable bandeauLadoumTrack() {
        // Relative widths 0.4 : 4 : 2 split the page width into about 6 %, 62.5 % and 31 %
        // (0.4/6.4, 4/6.4, 2/6.4).
        PdfPTable t = new PdfPTable(3);
        t.setWidthPercentage(100);
        setWidths(t, 0.4f, 4f, 2f);

        // Logo mini
        PdfPCell logoCell = new PdfPCell();
        logoCell.setBorder(Rectangle.NO_BORDER);
        logoCell.setPadding(4);
        logoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        logoCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        Image logo = chargerLogoLadoumTrack(28f);
        if (logo != null) {
            Paragraph p = new Paragraph();
            p.setAlignment(Element.ALIGN_CENTER);
            // The final true lets the image change the line leading, so the paragraph grows to the
            // logo's height instead of clipping it.
            p.add(new Chunk(logo, 0, 0, true));
            logoCell.addElement(p);
        }
        t.addCell(logoCell);

        // Nom + tagline
        PdfPCell nomCell = new PdfPCell();
        nomCell.setBorder(Rectangle.NO_BORDER);
        nomCell.setPadding(4);
        nomCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        Paragraph pNom = new Paragraph("Ladoum Track SN",
                FontFactory.getFont(FontFactory.HELVETICA_BOLD, 11, VERT));
        Paragraph pTag = new Paragraph("Suivre · Tracer · Valoriser",
                FontFactory.getFont(FontFactory.HELVETICA_OBLIQUE, 8, GRIS));
        nomCell.addElement(pNom);
        nomCell.addElement(pTag);
        t.addCell(nomCell);

        // Mention "Plateforme officielle"
        PdfPCell mentionCell = new PdfPCell();
        mentionCell.setBorder(Rectangle.NO_BORDER);
        mentionCell.setPadding(4);
        mentionCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        mentionCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        Paragraph pM = new Paragraph("Plateforme officielle",
                FontFactory.getFont(FontFactory.HELVETICA, 8, GRIS));
        pM.setAlignment(Element.ALIGN_RIGHT);
        Paragraph pM2 = new Paragraph("de traçabilité Ladoum",
                FontFactory.getFont(FontFactory.HELVETICA, 8, GRIS));
        pM2.setAlignment(Element.ALIGN_RIGHT);
        mentionCell.addElement(pM);
        mentionCell.addElement(pM2);
        t.addCell(mentionCell);

        // Liseré sombre sous le bandeau
        PdfPCell sep = new PdfPCell(new Phrase(" "));
        sep.setColspan(3);
        sep.setBackgroundColor(VERT);
        sep.setFixedHeight(2f);
        sep.setBorder(Rectangle.NO_BORDER);
        t.addCell(sep);

        return t;
    }

    private Image chargerLogoLadoumTrack(float maxH) {
        try {
            // The logo is read from the classpath, not from storage; if it is absent the header
            // cell simply stays empty.
            ClassPathResource res = new ClassPathResource("logos/ladoum-track-icon.png");
            if (!res.exists()) return null;
            try (InputStream in = res.getInputStream()) {
                byte[] bytes = in.readAllBytes();
                Image img = Image.getInstance(bytes);
                // Fits within a square of maxH on each side while keeping the aspect ratio.
                img.scaleToFit(maxH, maxH);
                return img;
            }
        } catch (Exception e) {
            log.warn("Impossible de charger le logo Ladoum Track SN : {}", e.getMessage());
            return null;
        }
    }

    /** Bandeau de tête : logo bergerie à gauche, nom de la bergerie à droite (sur fond vert). */
    private PdfPTable banniere(Utilisateur eleveur, String nomBergerie) {
        PdfPTable t = new PdfPTable(2);
        t.setWidthPercentage(100);
        // Widths 1 : 4 give the logo cell 20 % of the width and the text cell 80 %.
        setWidths(t, 1f, 4f);

        // Cellule logo (fond vert)
        PdfPCell logoCell = new PdfPCell();
        logoCell.setBackgroundColor(VERT);
        logoCell.setBorder(Rectangle.NO_BORDER);
        logoCell.setPadding(20);
        logoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        logoCell.setHorizontalAlignment(Element.ALIGN_CENTER);

        // Fits the breeder's logo into 70×70; with no breeder, no logo or an unreadable file, a
        // large gold "L" is drawn instead.
        Image logo = chargerImage(eleveur != null ? eleveur.getLogo() : null, 70f, 70f);
        if (logo != null) {
            Paragraph p = new Paragraph();
            p.setAlignment(Element.ALIGN_CENTER);
            p.add(new Chunk(logo, 0, 0, true));
            logoCell.addElement(p);
        } else {
            Font f = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 36, OR);
            Paragraph p = new Paragraph("L", f);
            p.setAlignment(Element.ALIGN_CENTER);
            logoCell.addElement(p);
        }
        t.addCell(logoCell);

        // Cellule texte (fond vert)
        PdfPCell texte = new PdfPCell();
        texte.setBackgroundColor(VERT);
        texte.setBorder(Rectangle.NO_BORDER);
        texte.setPadding(20);
        texte.setVerticalAlignment(Element.ALIGN_MIDDLE);

        Paragraph pNom = new Paragraph(nomBergerie, FontFactory.getFont(
                FontFactory.HELVETICA_BOLD, 22, Color.WHITE));
        texte.addElement(pNom);

        Paragraph pTag = new Paragraph("Filière Ladoum  •  République du Sénégal",
                FontFactory.getFont(FontFactory.HELVETICA, 10, new Color(220, 235, 222)));
        pTag.setSpacingBefore(2);
        texte.addElement(pTag);

        if (eleveur != null) {
            // contactLigne returns an empty string when neither address nor phone is filled, and
            // the paragraph is then left out entirely.
            String contact = contactLigne(eleveur);
            if (!contact.isEmpty()) {
                Paragraph pContact = new Paragraph(contact,
                        FontFactory.getFont(FontFactory.HELVETICA, 9, new Color(220, 235, 222)));
                pContact.setSpacingBefore(8);
                texte.addElement(pContact);
            }
        }
        t.addCell(texte);

        // Ligne or en bas
        PdfPCell liseré = new PdfPCell(new Phrase(" "));
        // Spans both columns as a 4pt gold strip under the green banner.
        liseré.setColspan(2);
        liseré.setBackgroundColor(OR);
        liseré.setFixedHeight(4f);
        liseré.setBorder(Rectangle.NO_BORDER);
        t.addCell(liseré);

        return t;
    }

    private String contactLigne(Utilisateur e) {
        StringBuilder sb = new StringBuilder();
        // Blank values count as missing. Address "Thiès" plus a phone gives "Thiès  •  Tél : "
        // followed by the number; a phone alone gives no leading separator.
        if (e.getAdresse() != null && !e.getAdresse().isBlank()) sb.append(e.getAdresse());
        if (e.getTelephone() != null && !e.getTelephone().isBlank()) {
            if (sb.length() > 0) sb.append("  •  ");
            sb.append("Tél : ").append(e.getTelephone());
        }
        return sb.toString();
    }

    /** Titre principal centré + sous-titre « Document officiel ». */
    private PdfPTable titre() {
        PdfPTable t = new PdfPTable(1);
        t.setWidthPercentage(100);
        PdfPCell c = new PdfPCell();
        c.setBorder(Rectangle.NO_BORDER);
        c.setHorizontalAlignment(Element.ALIGN_CENTER);

        Paragraph p1 = new Paragraph("EXTRAIT DE NAISSANCE",
                FontFactory.getFont(FontFactory.HELVETICA_BOLD, 26, VERT));
        p1.setAlignment(Element.ALIGN_CENTER);
        c.addElement(p1);

        Paragraph p2 = new Paragraph("Document officiel d'enregistrement zootechnique",
                FontFactory.getFont(FontFactory.HELVETICA_OBLIQUE, 10, GRIS));
        p2.setAlignment(Element.ALIGN_CENTER);
        p2.setSpacingBefore(4);
        c.addElement(p2);

        t.addCell(c);
        return t;
    }

    /** Ligne avec deux blocs : nom à gauche, numéro d'identification à droite (gros). */
    private PdfPTable identiteBadges(Mouton m) {
        PdfPTable t = new PdfPTable(2);
        t.setWidthPercentage(100);
        // Widths 2.5 : 1 give the name block about 71 % and the number block about 29 %.
        setWidths(t, 2.5f, 1f);

        PdfPCell nom = new PdfPCell();
        nom.setBackgroundColor(VERT_CLAIR);
        nom.setBorder(Rectangle.NO_BORDER);
        nom.setPadding(16);
        nom.addElement(new Paragraph("NOM DU SUJET",
                FontFactory.getFont(FontFactory.HELVETICA, 9, GRIS)));
        Paragraph pNom = new Paragraph(safe(m.getNom()),
                FontFactory.getFont(FontFactory.HELVETICA_BOLD, 22, VERT));
        pNom.setSpacingBefore(2);
        nom.addElement(pNom);
        t.addCell(nom);

        PdfPCell id = new PdfPCell();
        id.setBackgroundColor(OR_CLAIR);
        id.setBorder(Rectangle.NO_BORDER);
        id.setPadding(16);
        Paragraph pLab = new Paragraph("N° D'IDENTIFICATION",
                FontFactory.getFont(FontFactory.HELVETICA, 9, new Color(140, 100, 25)));
        pLab.setAlignment(Element.ALIGN_CENTER);
        id.addElement(pLab);
        // A null or blank identification number falls back to the database id, so id 42 prints as
        // "#42".
        String numero = m.getNumeroIdentification() != null && !m.getNumeroIdentification().isBlank()
                ? m.getNumeroIdentification() : "#" + m.getId();
        Paragraph pId = new Paragraph(numero,
                FontFactory.getFont(FontFactory.HELVETICA_BOLD, 20, OR));
        pId.setAlignment(Element.ALIGN_CENTER);
        pId.setSpacingBefore(2);
        id.addElement(pId);
        t.addCell(id);

        return t;
    }

    /** Photo du mouton à gauche, infos principales à droite. */
    private PdfPTable photoEtCaracteristiques(Mouton m) {
        PdfPTable t = new PdfPTable(2);
        t.setWidthPercentage(100);
        // Widths 1 : 1.6 give the photo about 38 % and the details about 62 %.
        setWidths(t, 1f, 1.6f);

        // Cellule photo (cadre vert clair)
        PdfPCell photo = new PdfPCell();
        photo.setBorder(Rectangle.BOX);
        photo.setBorderColor(VERT_CLAIR);
        photo.setBorderWidth(1.5f);
        photo.setBackgroundColor(VERT_CLAIR);
        photo.setPadding(10);
        // The minimum height keeps the photo frame the same size when only the fallback text is
        // shown.
        photo.setMinimumHeight(220f);
        photo.setHorizontalAlignment(Element.ALIGN_CENTER);
        photo.setVerticalAlignment(Element.ALIGN_MIDDLE);
        // The sheep photo is scaled to fit 180 by 200 points; a photo URL that does not resolve to
        // a readable file shows "Photographie non fournie".
        Image img = chargerImage(m.getPhoto(), 180f, 200f);
        if (img != null) {
            Paragraph p = new Paragraph();
            p.setAlignment(Element.ALIGN_CENTER);
            p.add(new Chunk(img, 0, 0, true));
            photo.addElement(p);
        } else {
            Paragraph p = new Paragraph("Photographie non fournie",
                    FontFactory.getFont(FontFactory.HELVETICA_OBLIQUE, 10, GRIS));
            p.setAlignment(Element.ALIGN_CENTER);
            photo.addElement(p);
        }
        t.addCell(photo);

        // Cellule de droite : titre + tableau 2 colonnes
        PdfPCell infos = new PdfPCell();
        infos.setBorder(Rectangle.NO_BORDER);
        infos.setPaddingLeft(14); infos.setPaddingRight(0);
        infos.setPaddingTop(0); infos.setPaddingBottom(0);

        Paragraph titre = new Paragraph("CARACTÉRISTIQUES",
                FontFactory.getFont(FontFactory.HELVETICA_BOLD, 11, VERT));
        titre.setSpacingAfter(6);
        infos.addElement(titre);

        // Every ajouterLigne call fills both columns of this table, so each call is one row and
        // the call order is the row order.
        PdfPTable det = new PdfPTable(2);
        det.setWidthPercentage(100);
        setWidths(det, 1f, 1.6f);
        det.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        ajouterLigne(det, "Sexe",          sexeLisible(m));
        // Missing dates print as an em dash; present ones use the long French format.
        ajouterLigne(det, "Date de naissance",
                m.getDateNaissance() != null ? m.getDateNaissance().format(DATE_FMT) : "—");
        ajouterLigne(det, "Date d'entrée système",
                m.getDateEntreeSysteme() != null ? m.getDateEntreeSysteme().format(DATE_FMT) : "—");
        // Only a null race falls back to "Ladoum"; unlike the other rows it does not go through
        // safe(), so a blank string prints as blank.
        ajouterLigne(det, "Race",            m.getRace() != null ? m.getRace() : "Ladoum");
        ajouterLigne(det, "Couleur",         safe(m.getCouleur()));
        ajouterLigne(det, "Statut",          statutLisible(m));
        // The particularities row is added only when there is non-blank text, so the table has six
        // or seven rows.
        if (m.getCaracteristiques() != null && !m.getCaracteristiques().isBlank()) {
            ajouterLigne(det, "Particularités", m.getCaracteristiques());
        }
        infos.addElement(det);
        t.addCell(infos);

        return t;
    }

    /** Bloc lignée père/mère sur fond beige. */
    private PdfPTable lignee(Mouton m) {
        PdfPTable t = new PdfPTable(1);
        t.setWidthPercentage(100);
        PdfPCell wrap = new PdfPCell();
        wrap.setBackgroundColor(BEIGE);
        wrap.setBorder(Rectangle.LEFT);
        wrap.setBorderColor(OR);
        wrap.setBorderWidthLeft(3f);
        wrap.setPadding(14);

        wrap.addElement(new Paragraph("LIGNÉE",
                FontFactory.getFont(FontFactory.HELVETICA_BOLD, 11, VERT)));

        // Equal columns put father on the left and mother on the right; the right padding on the
        // father cell keeps the two apart.
        PdfPTable duo = new PdfPTable(2);
        duo.setWidthPercentage(100);
        setWidths(duo, 1f, 1f);
        duo.setSpacingBefore(8);
        duo.getDefaultCell().setBorder(Rectangle.NO_BORDER);

        Font fLab = FontFactory.getFont(FontFactory.HELVETICA, 9, GRIS);
        Font fVal = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 12, TEXTE);

        PdfPCell pereCell = new PdfPCell();
        pereCell.setBorder(Rectangle.NO_BORDER);
        pereCell.setPaddingRight(10);
        pereCell.addElement(new Paragraph("PÈRE", fLab));
        // A known parent prints as its name, two spaces and its id, for example "X  (#7)"; an
        // unknown one prints "Inconnu", or "Inconnue" for the mother.
        pereCell.addElement(new Paragraph(m.getPere() != null
                ? m.getPere().getNom() + "  (#" + m.getPere().getId() + ")"
                : "Inconnu", fVal));
        duo.addCell(pereCell);

        PdfPCell mereCell = new PdfPCell();
        mereCell.setBorder(Rectangle.NO_BORDER);
        mereCell.addElement(new Paragraph("MÈRE", fLab));
        mereCell.addElement(new Paragraph(m.getMere() != null
                ? m.getMere().getNom() + "  (#" + m.getMere().getId() + ")"
                : "Inconnue", fVal));
        duo.addCell(mereCell);

        wrap.addElement(duo);
        t.addCell(wrap);
        return t;
    }

    /** Fiche propriétaire : nom, bergerie, contacts dans un cadre vert clair. */
    private PdfPTable proprietaire(Utilisateur e) {
        PdfPTable t = new PdfPTable(1);
        t.setWidthPercentage(100);
        PdfPCell wrap = new PdfPCell();
        wrap.setBackgroundColor(VERT_CLAIR);
        wrap.setBorder(Rectangle.NO_BORDER);
        wrap.setPadding(14);

        wrap.addElement(new Paragraph("PROPRIÉTAIRE / ÉLEVEUR",
                FontFactory.getFont(FontFactory.HELVETICA_BOLD, 11, VERT)));

        // Reached only when the sheep has no breeder and no user could be resolved from the
        // security context.
        if (e == null) {
            Paragraph p = new Paragraph("Aucun éleveur associé.",
                    FontFactory.getFont(FontFactory.HELVETICA_OBLIQUE, 10, GRIS));
            p.setSpacingBefore(6);
            wrap.addElement(p);
        } else {
            PdfPTable det = new PdfPTable(2);
            det.setWidthPercentage(100);
            setWidths(det, 1f, 2f);
            det.setSpacingBefore(8);
            det.getDefaultCell().setBorder(Rectangle.NO_BORDER);
            // Each contact field goes through safe(), so a missing value shows an em dash and the
            // row is still printed.
            ajouterLigne(det, "Propriétaire", safe(e.getNom()));
            ajouterLigne(det, "Bergerie",      safe(e.getNomBergerie()));
            ajouterLigne(det, "Téléphone",     safe(e.getTelephone()));
            ajouterLigne(det, "Adresse",       safe(e.getAdresse()));
            ajouterLigne(det, "Email",         safe(e.getEmail()));
            wrap.addElement(det);
        }
        t.addCell(wrap);
        return t;
    }

    /** Footer : date du document à gauche + zone de cachet à droite. */
    private PdfPTable signatureEtDate(String nomBergerie) {
        PdfPTable t = new PdfPTable(2);
        t.setWidthPercentage(100);
        // Equal halves: issue date and mention on the left, stamp area on the right, both under a
        // light-grey top rule.
        setWidths(t, 1f, 1f);

        // Date et mention
        PdfPCell g = new PdfPCell();
        g.setBorder(Rectangle.TOP);
        g.setBorderColor(GRIS_CLAIR);
        g.setBorderWidthTop(1f);
        g.setPaddingTop(16);

        g.addElement(new Paragraph("DÉLIVRÉ LE",
                FontFactory.getFont(FontFactory.HELVETICA, 9, GRIS)));
        // The issue date is the current date from the server's default clock, not a date stored on
        // the sheep.
        g.addElement(new Paragraph(LocalDate.now().format(DATE_FMT),
                FontFactory.getFont(FontFactory.HELVETICA_BOLD, 11, TEXTE)));

        Paragraph mention = new Paragraph(
                "Document généré électroniquement par " + nomBergerie + ".",
                FontFactory.getFont(FontFactory.HELVETICA_OBLIQUE, 9, GRIS));
        mention.setSpacingBefore(6);
        g.addElement(mention);
        t.addCell(g);

        // Cachet et signature
        PdfPCell d = new PdfPCell();
        d.setBorder(Rectangle.TOP);
        d.setBorderColor(GRIS_CLAIR);
        d.setBorderWidthTop(1f);
        d.setPaddingTop(16);
        d.setHorizontalAlignment(Element.ALIGN_RIGHT);

        Paragraph lab = new Paragraph("CACHET ET SIGNATURE",
                FontFactory.getFont(FontFactory.HELVETICA, 9, GRIS));
        lab.setAlignment(Element.ALIGN_RIGHT);
        d.addElement(lab);

        // Cadre vide réservé au cachet
        PdfPTable seal = new PdfPTable(1);
        // An empty bordered box, half the cell's width and 56pt tall, right-aligned under its
        // label as blank space for a stamp.
        seal.setWidthPercentage(50);
        seal.setHorizontalAlignment(Element.ALIGN_RIGHT);
        seal.setSpacingBefore(6);
        PdfPCell ring = new PdfPCell(new Phrase(" "));
        ring.setFixedHeight(56f);
        ring.setBorder(Rectangle.BOX);
        ring.setBorderColor(OR);
        ring.setBorderWidth(1.5f);
        seal.addCell(ring);
        d.addElement(seal);

        t.addCell(d);
        return t;
    }

    // ------------------------------------------------------------------
    // Cadre & pied de page (via PdfPageEventHelper)
    // ------------------------------------------------------------------
    private static class CadrePageEvent extends PdfPageEventHelper {
        /**
         * Holds only the sheepfold name; the page number and date are read anew on each page.
         */
        private final String nomBergerie;
        CadrePageEvent(String nomBergerie) { this.nomBergerie = nomBergerie; }

        /**
         * Called by the writer as each page is finished, including the last one during close(), so
         * frame and footer appear on every page however long the body runs.
         */
        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            PdfContentByte cb = writer.getDirectContent();
            Rectangle p = document.getPageSize();

            // Cadre or autour de la page
            cb.saveState();
            cb.setColorStroke(OR);
            cb.setLineWidth(0.6f);
            // The frame is inset 20pt on every side: on A4 (about 595×842 pt) it is about 555×802
            // pt.
            cb.rectangle(20, 20, p.getWidth() - 40, p.getHeight() - 40);
            cb.stroke();
            // Save and restore keep the gold stroke colour and line width from leaking into later
            // drawing on the page.
            cb.restoreState();

            // Pied de page discret
            Phrase pied = new Phrase(
                nomBergerie + "  •  via Ladoum Track SN  •  Édité le " + LocalDate.now().format(DATE_COURT) +
                "  •  Page " + writer.getPageNumber(),
                FontFactory.getFont(FontFactory.HELVETICA, 8, GRIS)
            );
            // Centred at x = width/2 and drawn at y = 28, just above the frame's bottom edge at y
            // = 20; the 50pt bottom margin keeps the body text above this line.
            ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, pied,
                    p.getWidth() / 2f, 28f, 0f);
        }
    }

    // ------------------------------------------------------------------
    // Utilitaires
    // ------------------------------------------------------------------

    private Paragraph espaceVertical(float hauteur) {
        // A single space gives the paragraph one line, whose height is the leading given, so
        // hauteur sets the size of the gap.
        Paragraph p = new Paragraph(" ");
        p.setLeading(hauteur);
        p.setSpacingAfter(0);
        return p;
    }

    private void ajouterLigne(PdfPTable t, String label, String valeur) {
        // Labels are upper-cased 9pt grey and values 11pt dark, each cell with 3pt above and
        // below; a null value shows as an em dash.
        PdfPCell l = new PdfPCell(new Phrase(label.toUpperCase(),
                FontFactory.getFont(FontFactory.HELVETICA, 9, GRIS)));
        l.setBorder(Rectangle.NO_BORDER);
        l.setPaddingTop(3); l.setPaddingBottom(3);
        t.addCell(l);

        PdfPCell v = new PdfPCell(new Phrase(valeur != null ? valeur : "—",
                FontFactory.getFont(FontFactory.HELVETICA, 11, TEXTE)));
        v.setBorder(Rectangle.NO_BORDER);
        v.setPaddingTop(3); v.setPaddingBottom(3);
        t.addCell(v);
    }

    private void setWidths(PdfPTable t, float... widths) {
        // setWidths throws when the number of widths differs from the column count, and the
        // exception is swallowed here, so each caller passes exactly one width per column.
        try { t.setWidths(widths); } catch (DocumentException ignored) { }
    }

    /**
     * Null and whitespace-only strings both print as an em dash.
     */
    private String safe(String s) { return s == null || s.isBlank() ? "—" : s; }

    private String sexeLisible(Mouton m) {
        if (m.getSexe() == null) return "—";
        // A switch expression over the enum with no default: adding a constant to the sex or
        // status enum stops this class compiling until a label is added.
        return switch (m.getSexe()) {
            case MALE     -> "Mâle";
            case FEMELLE  -> "Femelle";
        };
    }

    private String statutLisible(Mouton m) {
        if (m.getStatut() == null) return "—";
        return switch (m.getStatut()) {
            case VIVANT -> "Vivant";
            case VENDU  -> "Vendu";
            case MORT   -> "Décédé";
        };
    }

    private Image chargerImage(String publicUrl, float maxW, float maxH) {
        // Returns null when the URL maps to no file, when the file is absent, or when it cannot be
        // decoded; each caller then shows its text fallback.
        Path p = resolveImagePath(publicUrl);
        if (p != null && Files.exists(p)) {
            try {
                Image img = Image.getInstance(p.toString());
                img.scaleToFit(maxW, maxH);
                return img;
            } catch (Exception e) {
                log.warn("Impossible de charger l'image {}: {}", p, e.getMessage());
            }
        }
        return null;
    }

    private Path resolveImagePath(String publicUrl) {
        if (publicUrl == null) return null;
        // Only URLs that begin with the public base URL followed by a slash are mapped; any other
        // URL gives null.
        if (!publicUrl.startsWith(publicBaseUrl + "/")) return null;
        // With base URL B, "B/moutons/12.jpg" leaves "moutons/12.jpg", which is then resolved
        // under the storage root.
        String relative = publicUrl.substring(publicBaseUrl.length() + 1);
        Path racine = Paths.get(storageLocation).toAbsolutePath().normalize();
        // normalize() collapses ".." segments first, so a URL such as "B/../x" resolves to a path
        // outside the root, fails the prefix check below and gives null.
        Path resolu = racine.resolve(relative).normalize();
        // Refuse les chemins qui sortent du répertoire de stockage
        if (!resolu.startsWith(racine)) return null;
        return resolu;
    }
}
