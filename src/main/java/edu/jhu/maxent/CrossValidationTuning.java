/*
 * Tunes the weight of the last regularizer term by cross-validation. It reads train and test
 * corpora for each fold from one folder. It then minimizes, over that weight, the test-set plog
 * averaged over the folds. Each evaluation of the weight retrains the shared model on every
 * training fold in turn.
 */
package edu.jhu.maxent;

import edu.jhu.features.Corpus;
import edu.jhu.features.CorpusReader;
import edu.jhu.features.Projection;

import java.io.File;

import pal.math.UnivariateFunction;
import pal.math.UnivariateMinimum;

public class CrossValidationTuning
{
    MaxentModel model = null;
    MaxentTrainer trainer = new MaxentTrainer();
    
    Corpus train[] = null;
    Corpus test[]  = null;
    String folder = null;
    int nFolds = 0;
    
    public CrossValidationTuning(MaxentModel model, String folder) {
        this.model = model;
        this.folder = folder;
    }
    

    public double[][] apply() {
        System.out.println("running cross-validation tuning ...");

        try {
            System.out.println("reading folds ... ");        

            File dir = new File(folder);
            String[] children = dir.list();
            // The fold count is the number of file names containing "train", so each fold needs
            // exactly one train file.
            for (String file: children) {
                if (file.matches(".*train.*")) ++nFolds;
            }
            System.out.println("(found " + nFolds + " folds)");
            
            train = new Corpus[nFolds];
            test  = new Corpus[nFolds];
            
            for (int i=0; i < children.length; ++i) {
                String file = children[i];
                // The fold index is the file's last character, so only single-digit folds 0 to 9
                // work. A non-digit ending, or an index not below nFolds, throws, and that error
                // is wrapped below.
                int index   = Integer.parseInt(
                        file.substring(file.length()-1));

                if      (file.matches(".*train.*")) {
                    train[index] = CorpusReader.apply(dir + "/" + file,
                            Maxent.alphabet, Maxent.addWordBoundaries);
                    train[index].compile();
                }
                else if (file.matches(".*test.*")) {
                    test[index] = CorpusReader.apply(dir + "/" + file,
                            Maxent.alphabet, Maxent.addWordBoundaries);
                    test[index].compile();
                }
            }
            System.out.println("done");
        }
        catch (Exception e) {
            // Any read or parse failure aborts tuning, with the folder name in the message.
            throw new RuntimeException("cannot read the folds in " + folder, e);
        }
        

        // Run the training/test runs
        CrossValidationObjective crossValObjective = new CrossValidationObjective();
        
        // The minimizer searches the interval given by getLowerBound() and getUpperBound() for the
        // weight with the lowest average plog; fminx holds that plog.
        UnivariateMinimum minimizer = new UnivariateMinimum();
        double min = minimizer.findMinimum(crossValObjective);
        System.out.println("minumum plog at " + min + " (plog = " + minimizer.fminx + ")");
        
        return null;
    }

    
    /** Inner class that implements the univariate objective function. */
    public class CrossValidationObjective implements UnivariateFunction {

        CrossValidationObjective() {}

        public double evaluate(double lambda2) {
            // The model's regularizer must be a CompositeRegularizer, otherwise the cast throws;
            // only its last coefficient is overwritten.
            int l2RegularizerIndex = 
                    ((CompositeRegularizer) model.regularizer).coef.length-1;
            ((CompositeRegularizer) model.regularizer).
                coef[l2RegularizerIndex] = lambda2;
            
            double averagePlog = 0;
            for (int i=0; i < nFolds; ++i) {
                // The model and every projection are pointed at the same training fold before
                // resetObserved(), so the observed statistics are recomputed from that fold.
                model.corpus = train[i];
                for (Projection proj: Maxent.projections)
                    proj.setCorpus(train[i]);
                model.resetObserved();
                trainer.apply(model);
                // The model trained on fold i is scored on test fold i without retraining.
                model.corpus = test[i];
                averagePlog += model.getDataPlog();
            }
            // With nFolds of zero this is 0/0, which gives NaN.
            averagePlog /= nFolds;
            System.out.println(lambda2 + " -> " + averagePlog);
            return averagePlog;
        }

        
        /*
         * The lower bound constraint of a minimization entry (inclusive).
         */
        public double getLowerBound() {
            return 0.0001;
        }

        /*
         * Upper bound of a minimization interval (inclusive).
         */
        public double getUpperBound() {
            return 10000;
        }
    }

}
