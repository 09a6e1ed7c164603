/*
 * Checks a PKCS#7 signature against a fixed piece of text. An embedded encoded signature is turned
 * into bytes, parsed, and verified over the bytes of the string, and the result is printed. Any
 * failure is caught and printed as a stack trace.
 */
package unnamed;

import com.tortezo.sign.Parser;

import java.io.ByteArrayInputStream;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;

public class TestFinal {

	public TestFinal() {
	}

	public static void main(String[] args) {
		try {
			
			// verify checks the signer's digest against these exact bytes, so changing even one
			// character of the text makes the digest differ and verification yield no signer.
			String strData = "texto";
			
			Parser p = new Parser();
			// decode turns the literal into the raw bytes of the signature object. Any altered
			// character in the literal breaks either the structure or its signature.
			byte[] byteArr = p.decode("MIIIagYJKoZIhvcNAQcCoIIIWzCCCFcCAQExCzAJBgUrDgMCGgUAMAsGCSqGSIb3DQEHAaCCBjwwggY4MIIFIKADAgECAgpd7ocvAAAAAAZDMA0GCSqGSIb3DQEBBQUAMGIxEzARBgoJkiaJk/IsZAEZFgNjb20xEjAQBgoJkiaJk/IsZAEZFgJzdDEbMBkGCgmSJomT8ixkARkWC2V4cGVkaWVudGVzMRowGAYDVQQDExFBcGlhRG9jdW1lbnR1bSBDQTAeFw0xMDA1MDUxNTI1MTZaFw0xMTA1MDUxNTM1MTZaMG4xETAPBgNVBAgTCDExMTExMTExMQ8wDQYDVQQHEwZzaW5hcmUxDzANBgNVBAoTBnNpbmFyZTEPMA0GA1UECxMGc2luYXJlMQ8wDQYDVQQDEwZzaW5hcmUxFTATBgkqhkiG9w0BCQEWBnNpbmFyZTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKdu5+sGktH+ru8B9KmJM9QjJP1i2E1f8taLyKaUSDkWz0F8Z92A9b9bV/l7ZSl3Ma3f+wPXDoQKFOsc80lPOCbU2eIEEMYmOhUZU5E0JPgpuSYR7DPkMTo1unPaxFZJ1mgqVm9mZH5FNHUk95W7BtLpejF8qi6DU7kfFK1AQ+XmGpHnbUvSY+YrNSqcdbeBReXuNIQAg9CZBRFVHGHmj4m5XiIv3By/3rUx6bGsKHpTpWw+IghQT25uM14DdrcEUzKcgtCRUyTSATtgDHz9JMauaoby43eC/KVP7xhru/m25DmeuG5C0cG5virbuz42pPmGHVbfCN8AIzOh37CM7FECAwEAAaOCAuIwggLeMB0GA1UdDgQWBBT22KEubQP0l+0aBvJHPf98/2O++jAfBgNVHSMEGDAWgBRkd0SfmOpxY+oanSqcSw8bzYQeBzCCASYGA1UdHwSCAR0wggEZMIIBFaCCARGgggENhoHEbGRhcDovLy9DTj1BcGlhRG9jdW1lbnR1bSUyMENBLENOPXN0LWNlcnQsQ049Q0RQLENOPVB1YmxpYyUyMEtleSUyMFNlcnZpY2VzLENOPVNlcnZpY2VzLENOPUNvbmZpZ3VyYXRpb24sREM9ZXhwZWRpZW50ZXMsREM9c3QsREM9Y29tP2NlcnRpZmljYXRlUmV2b2NhdGlvbkxpc3Q/YmFzZT9vYmplY3RDbGFzcz1jUkxEaXN0cmlidXRpb25Qb2ludIZEaHR0cDovL3N0LWNlcnQuZXhwZWRpZW50ZXMuc3QuY29tL0NlcnRFbnJvbGwvQXBpYURvY3VtZW50dW0lMjBDQS5jcmwwggE+BggrBgEFBQcBAQSCATAwggEsMIG8BggrBgEFBQcwAoaBr2xkYXA6Ly8vQ049QXBpYURvY3VtZW50dW0lMjBDQSxDTj1BSUEsQ049UHVibGljJTIwS2V5JTIwU2VydmljZXMsQ049U2VydmljZXMsQ049Q29uZmlndXJhdGlvbixEQz1leHBlZGllbnRlcyxEQz1zdCxEQz1jb20/Y0FDZXJ0aWZpY2F0ZT9iYXNlP29iamVjdENsYXNzPWNlcnRpZmljYXRpb25BdXRob3JpdHkwawYIKwYBBQUHMAKGX2h0dHA6Ly9zdC1jZXJ0LmV4cGVkaWVudGVzLnN0LmNvbS9DZXJ0RW5yb2xsL3N0LWNlcnQuZXhwZWRpZW50ZXMuc3QuY29tX0FwaWFEb2N1bWVudHVtJTIwQ0EuY3J0MBMGA1UdJQQMMAoGCCsGAQUFBwMCMBsGCSsGAQQBgjcVCgQOMAwwCgYIKwYBBQUHAwIwDQYJKoZIhvcNAQEFBQADggEBAGiJprbHEhGY0/Z2KhirUxaffFcR2XLgQyWysGj3pXW2+sowj8u+5ANXkTlddpSf42x/rYbIsjrDTDXFNOqO2n38+rvZ5zM+ECwM+IvI8+mIT2xKyW7jWDyc792QvKsnUHAhTa6WiBtxYBX2ExIv23AkYxJK9VPeKl1zJW08xz8uWBfVV30bnm1VBareuU5lE+iqg/bsdBsbV5vXx+1w9NcAow6Sj/TRZo8ERhdr06il1QFE4Nz5a8hBTMBWKg9vKjzUSvcJxltI3KOAWvdyFf4oCjTT2z95M9p8zQnPZsBPs0IIw7T1vJpAgm6xt/Sdys9QGgAdvzfBzNa6Ek1icEcxggH2MIIB8gIBATBwMGIxEzARBgoJkiaJk/IsZAEZFgNjb20xEjAQBgoJkiaJk/IsZAEZFgJzdDEbMBkGCgmSJomT8ixkARkWC2V4cGVkaWVudGVzMRowGAYDVQQDExFBcGlhRG9jdW1lbnR1bSBDQQIKXe6HLwAAAAAGQzAJBgUrDgMCGgUAoF0wGAYJKoZIhvcNAQkDMQsGCSqGSIb3DQEHATAcBgkqhkiG9w0BCQUxDxcNMTEwNjE2MTg0NDEzWjAjBgkqhkiG9w0BCQQxFgQU6mMVUfVWn2Et1wK5AMWWwqmcDf0wDQYJKoZIhvcNAQEBBQAEggEAjs2Y7tMVZqCi5FbIRlA7h4BEbnbBh1QfCeCcJ6tpArk+Azy8r6+XNC/Jwxl7D5+ffGZT1+rZNh0ij0rTh+zqaVrE6RcaH90Cc+Q9pf6uYTVTcmevs3qMy7mWM9lyrTKYMsvIBbz7D3OxvthJ/T+eZNsOEF/gt+JG4SxWPtYmYY4JpRg/nRYXUKqyS3tg64VOpX8E3uiNTEBQgle3gsXGZa0JWw5LPKNJm2A/DS5ThGy2uCZuTTHCYLvbTbz6vjCuoZj8O1VPur3QJv6HxRwOPHmSt2Kaay3aJQ2losOZSILis3tUbobr/PvVhiwJj3GxIYJ25/9mq5ssrS7UCtKhDw==");
			ByteArrayInputStream in = new ByteArrayInputStream(byteArr);
			// The PKCS7 constructor reads the whole structure from the stream at once. Bytes that
			// are not a well-formed PKCS#7 object throw here and land in the catch below.
			PKCS7 pkcs7 = new PKCS7(in);
			
			// getBytes() uses the platform default charset, so text with non-ASCII characters
			// could produce different bytes, and a different verification result, on machines with
			// different defaults.
			byte[] dataIN = strData.getBytes();
			
			// verify returns only the signers whose digest and signature check out over dataIN, or
			// null when none does.
			SignerInfo[] signerInfos = pkcs7.verify(dataIN);
			
			// Printing the array shows its type and identity hash, not the signers. A null result
			// prints "null", which is the visible sign that verification failed.
			System.out.println(signerInfos);
			
			
		} catch (Exception e) {
			// Exceptions from decoding, parsing or verifying are only printed, so the program ends
			// normally even on failure.
			e.printStackTrace();
		}

	}

}
