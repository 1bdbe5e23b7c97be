package com.ixdato.Waseem.Yousef.kisas.alanbiya;

/**
 * What a resolved item plays.
 */
final class ResolvedItem {
    final String url;

    ResolvedItem(String url) {
        this.url = url;
    }
}
