// Stand-in for the CipherLab reader SDK's result codes (the SDK can't be had here); the service answers their ordinal.
package com.cipherlab.barcode.decoder;

public enum ClResult { S_OK, S_ERR }
