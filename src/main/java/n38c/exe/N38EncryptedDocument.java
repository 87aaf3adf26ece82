package n38c.exe;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import n38i.exe.N38StringToDocument;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Respuesta cifrada del servidor: <encriptado>BASE64</encriptado>, el AES del documento con la
 * clave de los ajustes.
 */
public class N38EncryptedDocument {

    // Devuelve el documento descifrado; uno sin <encriptado> (un error) se devuelve tal cual
    public Document n38ParsearEncriptado(Document doc) throws Exception {
        // Only the first <encriptado> is decrypted; any others are ignored.
        NodeList encriptado = doc.getElementsByTagName("encriptado");
        if (encriptado.getLength() == 0) {
            return doc;
        }
        Cipher cifrador = Cipher.getInstance("AES");
        // The key is the UTF-8 bytes of n38ClaveEncriptado. AES accepts only 16, 24 or 32 bytes;
        // any other length makes init throw.
        cifrador.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
                N38ConstantesWLToolkit.n38ClaveEncriptado.getBytes("UTF-8"), "AES"));
        byte[] claro = cifrador.doFinal(Base64.getDecoder().decode(encriptado.item(0).getTextContent()));
        // The plain text is parsed without validation.
        return N38StringToDocument.toDocument(new String(claro, "UTF-8"), false);
    }
}
