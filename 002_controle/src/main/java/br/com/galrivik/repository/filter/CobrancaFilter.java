package br.com.galrivik.repository.filter;

/** The filter of the charges screen; no criterion is set on it, so it lists every charge. */
public class CobrancaFilter {
}
