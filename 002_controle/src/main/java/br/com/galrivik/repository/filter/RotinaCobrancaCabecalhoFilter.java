package br.com.galrivik.repository.filter;

/** The filter of the charge routines screen; no criterion is set on it, so it lists every routine. */
public class RotinaCobrancaCabecalhoFilter {
}
