/*
 * Unit tests for WMIDataFetcherUtil: splitting a login into domain, user and password, and the
 * fetcher refusing with a fixed message when the WMIData library is not loaded.
 */
package com.calvodex.itom.wmi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.me.opmanager.wmi.WMIDataException;

import org.junit.jupiter.api.Test;

class WMIDataFetcherTest {

    @Test
    void domainUserNameAndPasswordAreSplit() {
        assertArrayEquals(new String[] {"CORP", "admin", "pw"}, WMIDataFetcherUtil.getDomainUsernPwd("CORP\\admin", "pw"));
        assertArrayEquals(new String[] {"corp.example.com", "admin", "pw"}, WMIDataFetcherUtil.getDomainUsernPwd("admin@corp.example.com", "pw"));
        assertArrayEquals(new String[] {null, "admin", "pw"}, WMIDataFetcherUtil.getDomainUsernPwd("admin", "pw"));
        assertArrayEquals(new String[] {null, null, null}, WMIDataFetcherUtil.getDomainUsernPwd(" ", "pw"));
    }

    @Test
    void refusesWhenTheWMIDataLibraryIsNotLoaded() {
        // Expects to run where the WMIData library is not loaded; the message is compared exactly.
        WMIDataException refused = assertThrows(WMIDataException.class, () -> WMIDataFetcherUtil.getWMIDataFetcherInterface()
                .getWMIDataAsTableModel("winhost", "admin", "pw", "ROOT\\CIMV2", "SELECT Caption FROM Win32_OperatingSystem", WMIUtil.NTLM));
        assertEquals("WMIData dll is not loaded", refused.getMessage());
    }
}
