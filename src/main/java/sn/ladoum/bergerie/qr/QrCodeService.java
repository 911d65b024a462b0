/*
 * Encodes a string as a square QR code of the given pixel size with ZXing and returns the PNG
 * bytes, wrapping any encoding or write failure in IllegalStateException.
 */
package sn.ladoum.bergerie.qr;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.springframework.stereotype.Service;

/** Génération de QR codes PNG (ZXing). */
@Service
public class QrCodeService {

    public byte[] generatePng(String contenu, int taille) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Width and height both take taille, so the image is square, e.g. 300 gives a 300 by
            // 300 PNG.
            BitMatrix matrix = new QRCodeWriter().encode(contenu, BarcodeFormat.QR_CODE, taille, taille);
            MatrixToImageWriter.writeToStream(matrix, "PNG", out);
            return out.toByteArray();
        } catch (WriterException | IOException e) {
            throw new IllegalStateException("Erreur génération QR code : " + e.getMessage(), e);
        }
    }
}
