package com.talnevex.yocard.util;

public class TextUtil {

    /**
     * Remplace autant de morceaux de texte qu'il y a de paires d'éléments dans
     * les tableaux replaces et replacements suivant l'ordre du tableaux
     *
     * @param fullString   le texte à parser
     * @param replaceds    le tableau des morceaux de textes remplacés
     * @param replacements le tableau des morceaux de textes remplaçants
     * @return le texte avec les remplacements
     */
    public static String replaceAll(String fullString, String[] replaceds, String[] replacements) {

        String resultat = fullString;

        for (int type = 0; type < replaceds.length; type++) {
            resultat = resultat.replace(replaceds[type], replacements[type]);
        }

        return resultat;
    }

}
