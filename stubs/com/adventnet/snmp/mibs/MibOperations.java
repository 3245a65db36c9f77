// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.mibs;

/** Placeholder: the project never loads MIBs, it only passes an instance to the beans. */
public class MibOperations {
}
