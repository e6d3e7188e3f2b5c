/*
 * Stand-in for the outside interface com.ibm.security.util.AlgorithmConstraints: the algorithm
 * constraints a caller hands to CertChainValidator.validate, as the JDK's AlgorithmConstraints.
 */
package com.ibm.security.util;

public interface AlgorithmConstraints extends java.security.AlgorithmConstraints {
}
