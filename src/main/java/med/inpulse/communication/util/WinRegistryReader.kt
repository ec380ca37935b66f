package med.inpulse.communication.util

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/**
 * Reads the Windows registry through JNA's Advapi32 binding.
 * Root keys are the Int handles of the Win32 API, such as HKEY_LOCAL_MACHINE (0x80000002).
 */
object WinRegistryReader {

    /** The names of the sub-keys of [key], or null where [key] does not exist. */
    fun readStringSubKeys(hkey: Int, key: String): List<String>? {
        val root = rootKey(hkey)
        if (!Advapi32Util.registryKeyExists(root, key)) return null
        return Advapi32Util.registryGetKeys(root, key).toList()
    }

    /** The string [valueName] of [key], or null where the key or the value does not exist. */
    fun readString(hkey: Int, key: String, valueName: String): String? {
        val root = rootKey(hkey)
        if (!Advapi32Util.registryKeyExists(root, key) || !Advapi32Util.registryValueExists(root, key, valueName)) return null
        return Advapi32Util.registryGetStringValue(root, key, valueName)
    }

    private fun rootKey(hkey: Int) = WinReg.HKEY(hkey)
}
