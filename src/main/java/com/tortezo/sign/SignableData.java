package com.tortezo.sign;

import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que maneja un dato que se desea firmar.
 *
 */
public class SignableData {

	private String objetId = "";
	private String data = "";
	private boolean isPdf = false;
	private String outURL = "";
	private String fileTmpPath = "";
	private String result = "";
	private String sign = "";
	private String publicKey = "";
	private String serialNumber = "";
	private String PKCS7 = "";
	private String certEndDate = "";
    
	public String getCertEndDate() {
		return certEndDate;
	}
	public void setCertEndDate(String certEndDate) {
		this.certEndDate = certEndDate;
	}
	public String getPKCS7() {
		return PKCS7;
	}
	public void setPKCS7(String pKCS7) {
		PKCS7 = pKCS7;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String res) {
		this.result = res;
	}
	public String getSignature() {
		return sign;
	}
	public void setSignature(String signature) {
		this.sign = signature;
	}
	public String getPublicKey() {
		return publicKey;
	}
	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}
    
    public String getObjetId() {
		return objetId;
	}
	public void setObjetId(String objetId) {
		this.objetId = objetId;
	}
	public void setIsPdf(boolean isPdf) {
		this.isPdf = isPdf;
	}
	public boolean getIsPdf() {
		return isPdf;
	}
		
	/**
	 * Si el archivo original es un PDF retorna la URL donde se escribirá al salida.
	 */
	public String getOutURL() {
		return outURL;
	}
	public void setOutURL(String outURL) {
		this.outURL = outURL;
	}
	/**
	 * Retorna la ruta temporal del archivo PDF original a firmar.
	 */
	public String getFileTmpPath() {
		return fileTmpPath;
	}
	public void setFileTmpPath(String fileTmpPath) {
		this.fileTmpPath = fileTmpPath;
	}
    
	/**
	 * Parsea el JSON Array de papeletas por firmar
	 * @param json El JSON para procesar las papeletas a firmar.
	 * @return ArrayList de objetos SignableData con los datos necesarios para firmar.
	 */
	public static ArrayList<SignableData> parseJSONArray(JSONArray json) throws Exception{
		
		// A null array gives an empty list instead of an error, so callers can always iterate the
		// result.
		ArrayList<SignableData> signableData = new ArrayList<SignableData>();
		if (json == null){
			return signableData;
		}
		for (int i = 0; i < json.length(); i++){
			// An entry that is not an object or lacks objId or hashData is logged and skipped, and
			// the remaining entries are still parsed. Any other exception leaves the loop and ends
			// the whole parse.
			try{
				SignableData sData = new SignableData();	
				JSONObject jobj = json.getJSONObject(i);
				sData.setObjetId(jobj.getString("objId"));				
				sData.setData(jobj.getString("hashData"));				
				// isPDF is optional and stays false when absent.
				if (jobj.has("isPDF")){
					sData.setIsPdf(jobj.getBoolean("isPDF"));
				}
				// For PDFs the data value is used as a server-relative path to download, not as a
				// hash.
				if (sData.getIsPdf()){
					String url = Sign.apiaServer + sData.getData();
					int index = url.indexOf('?');
					// The session id goes before any query string, so "/f?x=1" becomes "/f" +
					// sessionId + "?x=1". Without a '?' it is appended at the end.
					if (index > 0){
						url = url.substring(0, index) + Sign.sessionId + url.substring(index);
					}else{
						url += Sign.sessionId;
					}
					sData.setFileTmpPath(TempFileManager.downloadFile(url));					
					String outUrl = Sign.apiaServer + jobj.getString("outURL");
					sData.setOutURL(outUrl);
				}				
				signableData.add(sData);
			}catch(JSONException ex){
				Sign.logger.log(Level.INFO, ex.getMessage(), ex);
			}
		}
		
		return signableData;
	}
}
