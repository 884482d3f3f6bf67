// Stand-in for the CipherLab reader SDK's keyboard emulation modes (the SDK can't be had here).
package com.cipherlab.barcode.decoder;

public enum KeyboardEmulationType { None, InputMethod, KeyEvent }
