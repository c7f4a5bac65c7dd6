/*
 * Sorts normalized entry paths: Windows binaries, desktop settings and savedata are DESKTOP and
 * skipped by apply, listed asset types are RESOURCE, and anything else throws. The desktop test
 * comes first, so savedata/a.txt is DESKTOP.
 */
package dev.obromex.mobiletest;

import java.io.IOException;

final class MobilePatchPolicy {
    enum Kind { RESOURCE, DESKTOP }

    static Kind classify(String name) throws IOException {
        String path = ThorArchive.normalize(name);
        if (path.matches(".*\\.(exe|dll|asi|pdb|bat|cmd|msi)$")
                || path.equals("data.ini") || path.startsWith("savedata/")
                || path.equals("obromex-patcher.yml") || path.equals("rpatchur.yml"))
            return Kind.DESKTOP;
        if (path.matches(".*\\.(bmp|png|jpe?g|tga|spr|act|imf|gat|gnd|rsw|rsm2?|str|lub|" +
                "lua|txt|csv|bson|pal|xml|wav|mp3|ogg|otf|ttf|json|eff)$"))
            return Kind.RESOURCE;
        throw new IOException("Unsupported mobile resource: " + path);
    }
}
